/*
 * Serves tiles from a local HTTP server, points a web tile source at it, and checks the User-Agent
 * header that a tile request carries once the manager is configured with the release properties.
 */
package de.zalrarix.aipbrowserde

import com.sun.net.httpserver.HttpServer
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.mpmappane.maps.model.MapTileSourceManager
import de.zalrarix.mpmappane.maps.model.data.MapTileDataReceiver
import io.ktor.client.engine.cio.CIO
import okio.Path.Companion.toOkioPath
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ReleaseUserAgentTest {
    @Test
    fun releaseFeedsTheTileRequestsUserAgent() {
        var userAgent: String? = null
        // Port 0 lets the system pick a free port, which the source URL then reads from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            userAgent = ex.requestHeaders.getFirst("User-Agent")
            // The server answers each request with a 200 and a one-byte body.
            ex.sendResponseHeaders(200, 1)
            ex.responseBody.use { it.write(1) }
        }
        server.start()
        val dir = Files.createTempDirectory("release-test")
        val config = dir.resolve("sources.json")
        config.writeText(
            """{"lastUpdated":"17.12.2025","defaultMapTileSourceConfigId":"web","mapTileSourceConfigs":[
               {"type":"WebTileSource","id":"web","webUrlTemplate":"http://127.0.0.1:${server.address.port}/{z}/{x}/{y}.png"}]}"""
        )
        val release = ReleaseConfig.release
        val manager = MapTileSourceManager.create(CIO)
        try {
            manager.configure(
                config.toOkioPath(), 0,
                mapOf("release.appname" to release.appName, "release.version" to release.version, "release.build" to release.build),
            )
            val latch = CountDownLatch(1)
            manager.getMapTileDataProvider(manager.getMapTileSource("web"))!!.requestTileData(
                object : MapTileDataReceiver {
                    // The receiver counts down for any result, including null data, so the latch
                    // only shows that the request finished.
                    override fun accept(tileID: TileID, requestID: Long, tileData: ByteArray?) = latch.countDown()
                },
                1, setOf(TileID(0, 0, 0)),
            )
            assertTrue(latch.await(10, TimeUnit.SECONDS))
            assertEquals("AIP Browser DE/1.3.15-b08", userAgent)
        } finally {
            // The manager and the server are shut down even when an assertion fails.
            manager.dispose()
            server.stop(0)
        }
    }
}
