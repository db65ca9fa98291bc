package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

/**
 * A message from a client to the game server.
 */
@Serializable
sealed interface ClientMessage : NetMessage
