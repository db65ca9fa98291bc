package com.pelvevan.net.messages

import com.pelvevan.net.ClientConnection

/**
 * A client message queued for the game session, with the connection it came from (none for
 * internal messages the server queues itself).
 */
data class ReceivedMessage(
    val connection: ClientConnection?,
    val message: ClientMessage,
)
