package com.pelvevan.net.messages

import com.pelvevan.net.GameId
import kotlinx.serialization.Serializable

/**
 * A message that requests the client to join a game, either as a coach
 * or as a spectator.
 */
@Serializable
sealed interface JoinGameMessage: ClientMessage {
    val gameId: GameId
    val username: String
    /**
     * Nullable, so a join request can be sent without any password.
     */
    val password: String?
}
