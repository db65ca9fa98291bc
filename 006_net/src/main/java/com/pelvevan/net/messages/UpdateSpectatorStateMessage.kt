/*
 * Serializable server message whose only required field is the new spectator state.
 */
package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

@Serializable
data class UpdateSpectatorStateMessage(val state: SpectatorState) : ServerMessage
