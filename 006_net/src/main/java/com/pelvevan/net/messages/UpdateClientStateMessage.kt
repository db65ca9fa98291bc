package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

/**
 * Wrapper for sending a [P2PClientState] update.
 */
@Serializable
data class UpdateClientStateMessage(
    val state: P2PClientState,
    val reason: String? = null,
) : ServerMessage
