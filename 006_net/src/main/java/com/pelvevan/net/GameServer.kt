package com.pelvevan.net

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The websocket server the hosting app runs (P2P host state START_SERVER): clients connect to
 * [PATH] on [port] and join [session].
 *
 * @param host the address to listen on; a peer on another machine needs "0.0.0.0".
 */
class GameServer(
    val session: GameSession,
    private val port: Int = DEFAULT_PORT,
    private val host: String = "0.0.0.0",
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("GameServer"))

    private val server: EmbeddedServer<*, *> = embeddedServer(CIO, port = port, host = host) {
        install(WebSockets)
        routing {
            webSocket(PATH) { session.handleConnection(this) }
        }
    }

    /** Starts serving and handling the session's messages; returns the port. */
    fun start(): Int {
        server.start(wait = false)
        scope.launch { session.run() }
        return runBlocking { server.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        session.shutdown()
        server.stop(100, 1000)
        scope.cancel()
    }

    companion object {
        const val DEFAULT_PORT = 8765
        const val PATH = "/almerex"
    }
}
