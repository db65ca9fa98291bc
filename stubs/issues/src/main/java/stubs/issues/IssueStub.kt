// Stand-in for the issue service that the board-game client's "Report issue" dialog posts to (an
// outside server, not on this machine). Serves on 127.0.0.1 only: POST /issues takes the report as
// JSON (title, description, clientVersion, crashReport), keeps it as issue-{n}.json in its folder and
// answers {"type":"success","message":…}; a report without a title or that is no JSON object gets
// {"type":"error","message":…} with status 400.
package stubs.issues

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

class IssueStub(private val folder: Path, private val port: Int = 0) {
    private val count = AtomicInteger(0)

    private fun answer(type: String, message: String) = buildJsonObject {
        put("type", type)
        put("message", message)
    }.toString()

    private val server: EmbeddedServer<*, *> = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            post("/issues") {
                val body = call.receiveText()
                val report = runCatching { Json.parseToJsonElement(body) as JsonObject }.getOrNull()
                val title = (report?.get("title") as? JsonPrimitive)?.content.orEmpty()
                if (report == null || title.isBlank()) {
                    call.respondText(answer("error", "The report needs a title."), ContentType.Application.Json, HttpStatusCode.BadRequest)
                } else {
                    val number = synchronized(count) {
                        Files.createDirectories(folder)
                        generateSequence(count.incrementAndGet()) { count.incrementAndGet() }
                            .first { !Files.exists(folder.resolve("issue-$it.json")) }
                            .also { Files.writeString(folder.resolve("issue-$it.json"), body) }
                    }
                    val crash = if ((report["crashReport"] as? JsonPrimitive)?.contentOrNull.isNullOrEmpty()) "" else " with its crash report"
                    call.respondText(answer("success", "Issue #$number \"$title\" received$crash."), ContentType.Application.Json)
                }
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

/** Runs the stand-in on the port given (default 8082), keeping the reports in the folder given (default `issues`). */
fun main(args: Array<String>) {
    val folder = Path.of(args.getOrNull(1) ?: "issues").toAbsolutePath()
    val port = IssueStub(folder, args.firstOrNull()?.toInt() ?: 8082).start()
    println("Issue service stand-in on 127.0.0.1:$port, reports in $folder")
    Thread.currentThread().join()
}
