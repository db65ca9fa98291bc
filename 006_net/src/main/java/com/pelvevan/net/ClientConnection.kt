package com.pelvevan.net

import com.pelvevan.net.messages.ServerMessage
import com.pelvevan.net.serialize.almerexNetworkSerializer
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * The server's end of one client's websocket, known by the [username] the client joined with.
 */
class ClientConnection(private val session: WebSocketSession, val username: String) {
    val incoming: ReceiveChannel<Frame> get() = session.incoming

    suspend fun send(message: ServerMessage) {
        session.send(Frame.Text(almerexNetworkSerializer.encodeToString(ServerMessage.serializer(), message)))
    }

    suspend fun close() = session.close()
}
