package com.pelvevan.net.messages

import com.pelvevan.engine.actions.GameActionId
import kotlinx.serialization.Serializable

/**
 * Error message indicating that a Game Action was not owned by the team that
 * should own the given action.
 */
@Serializable
class InvalidGameActionOwnerServerError (
    override val actionId: GameActionId,
    override val message: String,
) : GameActionServerError {
    /**
     * Not a constructor parameter, so callers creating this error cannot give it another code.
     */
    override val errorCode: AlmerexErrorCode = AlmerexErrorCode.INVALID_GAME_ACTION_OWNER
}
