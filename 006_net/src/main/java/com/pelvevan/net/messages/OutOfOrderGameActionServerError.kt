/*
 * Serializable game-action error whose errorCode is always OUT_OF_ORDER_GAME_ACTION, so callers
 * pass only the action id and message.
 */
package com.pelvevan.net.messages

import com.pelvevan.engine.actions.GameActionId
import kotlinx.serialization.Serializable

@Serializable
class OutOfOrderGameActionServerError(
    override val actionId: GameActionId,
    override val message: String,
) : GameActionServerError {
    override val errorCode: AlmerexErrorCode = AlmerexErrorCode.OUT_OF_ORDER_GAME_ACTION
}
