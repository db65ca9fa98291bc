package com.pelvevan.net.messages

import com.pelvevan.net.GameId
import kotlinx.serialization.Serializable

/**
 * A message that requests the client to join a game as a spectator.
 */
@Serializable
data class JoinGameAsSpectatorMessage(
    override val gameId: GameId,
    override val username: String,
    override val password: String?,
    val spectatorName: String,
): JoinGameMessage
