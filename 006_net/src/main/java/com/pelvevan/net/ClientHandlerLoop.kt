package com.pelvevan.net

import com.pelvevan.net.GameSession.Companion.LOG
import com.pelvevan.net.messages.ClientMessage
import com.pelvevan.net.messages.ReadMessageServerError
import com.pelvevan.net.messages.ReceivedMessage
import com.pelvevan.net.serialize.almerexNetworkSerializer
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException

// Handle incoming messages from a client.
internal suspend inline fun GameSession.handleClientMessages(client: JoinedClient) {
    // The loop ends only when the client's incoming channel closes; a failing frame skips just
    // that frame.
    for (frame in client.connection.incoming) {
        try {
            val incoming: ClientMessage = when (frame) {
                is Frame.Text -> almerexNetworkSerializer.decodeFromString(ClientMessage.serializer(), frame.readText())
                else -> TODO("Unsupported type: $frame")
            }
            LOG.i { "[Server] [${client.connection.username}] Received message: $incoming" }
            // The connection is kept with each message so the consumer can tell senders apart.
            incomingMessages.send(ReceivedMessage(client.connection, incoming))
        } catch (e: Throwable) {
            // Cancellation must propagate so the handler stops when its scope is cancelled.
            if (e is CancellationException) throw e
            // Catch any other exceptions, sending errors back to the client.
            // This is to ensure the client will at least see some error messages if anything goes wrong on the server
            val errorMsg = e.stackTraceToString()
            LOG.e { errorMsg }
            val error = ReadMessageServerError(errorMsg)
            sendError(client, error)
        }
    }
}
