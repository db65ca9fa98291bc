/*
 * Bridges one websocket session to the rest of the program through two channels. start() launches
 * the session in a private scope; inside it, one loop moves queued client commands to the socket,
 * another moves decoded server commands to the incoming queue, and a third logs the close reason.
 * Callers use send() and receive() instead of touching the socket. When the session coroutine ends
 * for any reason, close() runs, closing both channels and cancelling the scope.
 */
package com.pelvevan.fumbbl.net

import co.touchlab.kermit.Logger
import com.pelvevan.fumbbl.net.api.commands.ClientCommand
import com.pelvevan.fumbbl.net.api.commands.ServerCommand
import com.pelvevan.utils.httpClient
import com.pelvevan.utils.loggerInstance
import io.ktor.client.plugins.websocket.receiveDeserialized
import io.ktor.client.plugins.websocket.sendSerialized
import io.ktor.client.plugins.websocket.webSocket
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class FumbblWebsocketConnection {
    private val scope: CoroutineScope = CoroutineScope(CoroutineName("FumbblWebsocket"))
    /**
     * Both channels have no buffer, so each hand-off waits until the other side takes the command.
     */
    private val incoming = Channel<ServerCommand>()
    private val outgoing = Channel<ClientCommand>()
    /**
     * Set by close(), which also runs when the session ends or fails to connect.
     */
    var isClosed = false

    /**
     * Returns as soon as the session is launched; connection errors reach the caller only as
     * closed channels.
     */
    suspend fun start() {
        httpClient.let { client ->
            scope.launch {
                client.webSocket(
                    // The setting points the connection at another server, such as a stand-in here.
                    host = System.getProperty("fumbbl.host", "fumbbl.com"),
                    port = System.getProperty("fumbbl.port")?.toInt() ?: 22223,
                    path = "/command"
                ) {
                  // The session closes as soon as this block returns, so it waits for the loops.
                  coroutineScope {
                    // Forwards queued client commands to the server
                    launch {
                        while (isActive) {
                            // Throws once close() has closed the channel, which ends this loop and
                            // cancels its sibling loops.
                            val outgoingMessage = this@FumbblWebsocketConnection.outgoing.receive()
                            LOG.i { "[Server] Sending: $outgoingMessage" }
                            sendSerialized(outgoingMessage)
                        }
                    }
                    // Forwards server commands to the incoming queue
                    launch {
                        while (isActive) {
                            val incomingMessage = receiveDeserialized<ServerCommand>()
                            LOG.i { "[Server] Received: $incomingMessage" }
                            // Waits here until a caller of receive() takes the command.
                            this@FumbblWebsocketConnection.incoming.send(incomingMessage)
                        }
                    }
                    launch {
                        val closing = closeReason.await()
                        LOG.i { "Closing websocket: $closing" }
                    }
                  }
                }
            }.invokeOnCompletion { close() }
        }
    }

    /**
     * Throws ClosedReceiveChannelException after close().
     */
    suspend fun receive(): ServerCommand {
        return incoming.receive()
    }

    suspend fun send(command: ClientCommand) {
        outgoing.send(command)
    }

    /**
     * Calling this again, including from invokeOnCompletion after the scope is cancelled, just
     * repeats the same closes.
     */
    fun close() {
        isClosed = true
        incoming.close()
        outgoing.close()
        scope.cancel()
    }

    companion object {
        val LOG: Logger = loggerInstance
    }
}
