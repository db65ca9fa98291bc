package com.pelvevan.net.messages

import com.pelvevan.net.GameId
import kotlinx.serialization.Serializable

/**
 * A message that tells the server the client leaves the game.
 */
@Serializable
data class LeaveGameMessage(
    val id: GameId
) : ClientMessage
