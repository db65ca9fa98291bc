package com.pelvevan.net.messages

import com.pelvevan.engine.model.Spectator

import kotlinx.serialization.Serializable

/**
 * Class responsible for communicating that a Spectator has left the game.
 *
 * @param spectator The Spectator that has left the game.
 */
@Serializable
data class SpectatorLeftMessage(
    val spectator: Spectator
) : ServerMessage
