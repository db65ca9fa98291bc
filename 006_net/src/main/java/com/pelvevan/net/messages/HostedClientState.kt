package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

/**
 * State of a client connected to a hosted game.
 */
@Serializable
enum class HostedClientState {

    /**
     * Serialized by name, so renaming a constant changes the wire format.
     */
    JOIN_SERVER,
    ACCEPT_GAME,
    RUN_GAME,
    CLOSE_GAME,
    DONE
}
