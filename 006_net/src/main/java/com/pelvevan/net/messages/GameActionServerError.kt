package com.pelvevan.net.messages

import com.pelvevan.engine.actions.GameActionId
import kotlinx.serialization.Serializable

/**
 * The server refused the game action the client sent with the index [actionId].
 */
@Serializable
sealed interface GameActionServerError : ServerError {
    val actionId: GameActionId
}
