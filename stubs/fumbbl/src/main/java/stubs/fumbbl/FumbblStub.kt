// Stand-in for the FUMBBL game server and its web API (outside servers, not on this machine).
// Serves on 127.0.0.1 only:
// - websocket /command: on connecting, sends each server command of fumbbl/session.jsonl; keeps
//   every client command it receives and answers "clientPing" with "serverPong";
// - GET /api/team/get/{id} and /api/roster/get/{id}: the files fumbbl/team/{id}.json and
//   fumbbl/roster/{id}.json, 404 for other ids.
package stubs.fumbbl

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.CopyOnWriteArrayList

class FumbblStub(private val port: Int = 0) {
    /** Every command a client sent, in order of arrival. */
    val received: MutableList<JsonObject> = CopyOnWriteArrayList()

    private val server: EmbeddedServer<*, *> = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            webSocket("/command") {
                resource("fumbbl/session.jsonl")!!.lines().filter { it.isNotBlank() }.forEach {
                    send(Frame.Text(it))
                }
                for (frame in incoming) {
                    if (frame !is Frame.Text) continue
                    val command = Json.parseToJsonElement(frame.readText()).jsonObject
                    received += command
                    if (command["netCommandId"]?.jsonPrimitive?.content == "clientPing") {
                        val pong = buildJsonObject {
                            put("netCommandId", JsonPrimitive("serverPong"))
                            put("timestamp", command["timestamp"] ?: JsonPrimitive(System.currentTimeMillis()))
                        }
                        send(Frame.Text(pong.toString()))
                    }
                }
            }
            get("/api/{kind}/get/{id}") {
                val kind = call.parameters["kind"]
                val id = call.parameters["id"]?.toIntOrNull()
                val body = if (kind in setOf("team", "roster") && id != null) resource("fumbbl/$kind/$id.json") else null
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

    private fun resource(path: String): String? =
        FumbblStub::class.java.classLoader.getResource(path)?.readText()
}

/** Runs the stand-in on the port given (default 22223) until the process ends. */
fun main(args: Array<String>) {
    val port = FumbblStub(args.firstOrNull()?.toInt() ?: 22223).start()
    println("FUMBBL stand-in on 127.0.0.1:$port")
    Thread.currentThread().join()
}
