package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

/**
 * The states a spectator connection can be in.
 */
@Serializable
enum class SpectatorState {
    /**
     * Constants serialize by name, so renaming one changes the wire format.
     */
    START, // Spectator just connected to server
    JOIN_HOST, // Spectator joining the host
    RUN_GAME, // Spectator is following the running game
    DONE, // Game is over.
}
