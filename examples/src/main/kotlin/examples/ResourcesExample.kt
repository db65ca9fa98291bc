/*
 * Exercises a resource manager against a catalogue served over HTTP from a temporary folder on the
 * loopback address. writeCatalogue writes each part file and a JSON list of them with their
 * SHA-256 checksums, and the manager reads that list from the server's URL and downloads into a
 * second temporary folder. The script then loads resources synchronously and asynchronously, tries
 * ids that it expects to be refused, purges after the catalogue shrinks, and auto-updates after a
 * content change. Both folders and the server are removed at the end.
 */
package examples

import com.sun.net.httpserver.SimpleFileServer
import de.zalrarix.resources.api.DownloadProgress
import de.zalrarix.resources.api.KConsumer
import de.zalrarix.resources.api.KPredicate
import de.zalrarix.resources.api.ResourceManager
import de.zalrarix.resources.api.ResourceManagerFactoryImpl
import de.zalrarix.resources.api.local.LocalResource
import java.net.InetSocketAddress
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** Writes part files and an external-resources.json listing them (a wrong checksum where [bad]). */
private fun writeCatalogue(served: Path, parts: Map<String, String>, bad: String? = null) {
    // Each part is written as {id}.txt, and its JSON entry carries the hex SHA-256 of the
    // content's bytes; for the id named by bad, the checksum is set to "00", which cannot match.
    val entries = parts.map { (id, content) ->
        served.resolve("$id.txt").writeText(content)
        val sha = if (id == bad) "00" else HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.toByteArray()))
        """{"id":"$id","description":"$id data","attribution":"example","keywords":[],"parts":[""" +
            """{"id":"$id.txt","url":"$id.txt","checksumAlgorithm":"SHA-256","checksumHexValue":"$sha","sizeBytes":${content.length}}]}"""
    }
    served.resolve(ResourceManager.EXTERNAL_RESOURCES_FILE_NAME).writeText("[${entries.joinToString(",")}]")
}

fun main() {
    val served = createTempDirectory("catalogue")
    val local = createTempDirectory("resources")
    // Port 0 lets the system pick a free port, which is read back from server.address when the URL
    // is built.
    val server = SimpleFileServer.createFileServer(InetSocketAddress("127.0.0.1", 0), served, SimpleFileServer.OutputLevel.NONE)
    server.start()
    // Three entries are written, and "broken" gets the mismatched checksum.
    writeCatalogue(served, mapOf("airspace" to "airspace v1", "charts" to "charts v1", "broken" to "x"), bad = "broken")
    val manager = ResourceManagerFactoryImpl().create(
        "http://127.0.0.1:${server.address.port}/${ResourceManager.EXTERNAL_RESOURCES_FILE_NAME}", local.toString()
    )

    println("1. synchronize, load, loadAsync, unload")
    manager.synchronize()
    manager.load("airspace")
    println("   airspace: ${local.resolve("airspace/airspace.txt").readText()}; JSON files: " +
        "${local.resolve(ResourceManager.EXTERNAL_RESOURCES_FILE_NAME).exists()}, ${local.resolve(ResourceManager.LOCAL_RESOURCES_FILE_NAME).exists()}")
    // The latch is released only in setFinalTransmissionStatus, and await gives up after 10
    // seconds without failing, so the script goes on either way.
    val done = CountDownLatch(1)
    manager.loadAsync("charts", object : DownloadProgress {
        override fun setContentLength(contentLength: Long) = println("   charts: $contentLength bytes to fetch")
        override fun setBytesTransmitted(bytesTransmitted: Long) = println("   charts: $bytesTransmitted bytes fetched")
        override fun setFinalTransmissionStatus(ok: Boolean, message: String?) { println("   charts: ok=$ok"); done.countDown() }
    })
    done.await(10, TimeUnit.SECONDS)
    manager.unload("airspace")
    println("   load counts: ${manager.getLocalResourcesMap().mapValues { it.value.loadCount }}")

    println("2. refused")
    // Only IllegalArgumentException is caught; any other exception from load ends the program.
    for (id in listOf("broken", "unknown")) {
        try { manager.load(id) } catch (e: IllegalArgumentException) { println("   $id: ${e.message}") }
    }

    println("3. purge")
    // The catalogue is rewritten with only airspace before purgeLocalResources is called.
    writeCatalogue(served, mapOf("airspace" to "airspace v1"))
    manager.purgeLocalResources()
    println("   charts folder left: ${local.resolve("charts").exists()}; local: ${manager.getLocalResourcesMap().keys}")

    println("4. auto-update")
    manager.setOnResourceMapChange(object : KConsumer<Map<String, LocalResource>> {
        override fun accept(t: Map<String, LocalResource>) = println("   map changed: ${t.keys}")
    })
    // New content changes the checksum, which gives the auto-update something to fetch.
    writeCatalogue(served, mapOf("airspace" to "airspace v2"))
    val changed = CountDownLatch(1)
    // The callback releases the latch, and the wait is capped at 10 seconds like the one above.
    manager.silentlyAutoUpdateResources(1, object : KPredicate<LocalResource> {
        override fun test(t: LocalResource) = true
    }) { changed.countDown() }
    changed.await(10, TimeUnit.SECONDS)
    manager.silentlyAutoUpdateResources(0, object : KPredicate<LocalResource> {
        override fun test(t: LocalResource) = true
    }) {}
    println("   airspace now: ${local.resolve("airspace/airspace.txt").readText()}")

    // The server is stopped before its folder is deleted.
    server.stop(0)
    served.toFile().deleteRecursively()
    local.toFile().deleteRecursively()
}
