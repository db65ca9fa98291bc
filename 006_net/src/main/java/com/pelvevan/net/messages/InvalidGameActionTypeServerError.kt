package com.pelvevan.net.messages

import com.pelvevan.engine.actions.GameActionId
import kotlinx.serialization.Serializable

/**
 * Error message indicating that a Game Action was not valid as a response
 * to the current GameEvent/Node.
 */
@Serializable
class InvalidGameActionTypeServerError (
    override val actionId: GameActionId,
    override val message: String,
) : GameActionServerError {
    /**
     * Fixed in the body, like the ownership error, so construction cannot supply a different code.
     */
    override val errorCode: AlmerexErrorCode = AlmerexErrorCode.INVALID_GAME_ACTION_TYPE
}
