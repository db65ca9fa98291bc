/*
 * Serializable server message carrying a new P2P host state; reason defaults to null when absent.
 */
package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

@Serializable
data class UpdateHostStateMessage(val state: P2PHostState, val reason: String? = null) : ServerMessage
