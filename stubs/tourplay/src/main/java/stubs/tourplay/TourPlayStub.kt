// Stand-in for the TourPlay tournament web API (an outside server, not on this machine).
// Serves on 127.0.0.1 only: GET /api/roster/{id} answers the file tourplay/roster/{id}.json,
// 404 for other ids.
package stubs.tourplay

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking

class TourPlayStub(private val port: Int = 0) {
    private val server: EmbeddedServer<*, *> = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            get("/api/roster/{id}") {
                val id = call.parameters["id"]?.toIntOrNull()
                val body = id?.let { TourPlayStub::class.java.classLoader.getResource("tourplay/roster/$it.json")?.readText() }
                if (body == null) call.respondText("Not found", status = HttpStatusCode.NotFound)
                else call.respondText(body, ContentType.Application.Json)
            }
        }
    }

    /** Starts serving and returns the port. */
    fun start(): Int {
        server.start(wait = false)
        return runBlocking { server.engine.resolvedConnectors().first().port }
    }

    fun stop() = server.stop(100, 500)
}

/** Runs the stand-in on the port given (default 8081) until the process ends. */
fun main(args: Array<String>) {
    val port = TourPlayStub(args.firstOrNull()?.toInt() ?: 8081).start()
    println("TourPlay stand-in on 127.0.0.1:$port")
    Thread.currentThread().join()
}
