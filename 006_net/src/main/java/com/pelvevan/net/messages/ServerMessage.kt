package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

/**
 * A message from the game server to a client.
 */
@Serializable
sealed interface ServerMessage : NetMessage
