/*
 * Tests the map tile sources: MBTiles archives in both the plain and the deduplicated table
 * layout, the parsing of source configurations, and tile loading through MapTileSourceManager. The
 * loading test reads from a local archive and from a web source that a JDK HttpServer serves on a
 * loopback port. Archives are written with JDBC into a temporary directory that each test instance
 * creates. The config helper puts the server's port into the JSON, and the server maps request
 * paths to files under "served". Loading is asynchronous, so results go into concurrent
 * collections and the test waits for them with a latch.
 */
package de.zalrarix.mpmappane.maps

import com.sun.net.httpserver.HttpServer
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.mpmappane.maps.mbtiles.MBTilesArchive
import de.zalrarix.mpmappane.maps.model.MapTileSourceManager
import de.zalrarix.mpmappane.maps.model.configs.MapTileSourceConfigurations
import de.zalrarix.mpmappane.maps.model.data.MapTileDataReceiver
import io.ktor.client.engine.cio.CIO
import okio.Path.Companion.toOkioPath
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MapsJobsTest {
    private val dir: Path = Files.createTempDirectory("maps-test")

    /**
     * Runs the schema statements first, then each insert with its arguments bound in order; JDBC
     * parameters are 1-based, hence i + 1.
     */
    private fun sqlite(file: Path, vararg statements: String, tiles: List<Pair<String, Array<Any>>>) {
        DriverManager.getConnection("jdbc:sqlite:$file").use { c ->
            c.createStatement().use { s -> statements.forEach { s.execute(it) } }
            tiles.forEach { (sql, args) ->
                c.prepareStatement(sql).use { p -> args.forEachIndexed { i, a -> p.setObject(i + 1, a) }; p.execute() }
            }
        }
    }

    /**
     * Its bytes vary along the whole array, so a truncated or wrongly joined read fails
     * assertContentEquals.
     */
    private val big = ByteArray(6000) { (it % 251).toByte() }

    /** Plain layout with tile_index: zoom 1..2, one tile larger than a page. */
    private fun plainMbtiles(): Path = dir.resolve("plain.mbtiles").also { f ->
        val ins = "INSERT INTO tiles VALUES (?, ?, ?, ?)"
        // Tiles are stored with TMS rows: (zoom 1, column 0, row 1) and (zoom 2, column 3, row 0).
        sqlite(
            f,
            "CREATE TABLE metadata (name TEXT, value TEXT)",
            "INSERT INTO metadata VALUES ('name', 'plain'), ('format', 'png')",
            "CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)",
            "CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row)",
            tiles = listOf(
                ins to arrayOf(1, 0, 1, byteArrayOf(1, 1)),
                ins to arrayOf(2, 3, 0, big),
            ),
        )
    }

    /** Deduplicated layout: two cells share one image. */
    private fun dedupMbtiles(): Path = dir.resolve("dedup.mbtiles").also { f ->
        sqlite(
            f,
            "CREATE TABLE metadata (name TEXT, value TEXT)",
            "INSERT INTO metadata VALUES ('format', 'jpg')",
            "CREATE TABLE map (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_id TEXT)",
            "CREATE TABLE images (tile_data BLOB, tile_id TEXT)",
            "CREATE UNIQUE INDEX images_id ON images (tile_id)",
            "INSERT INTO map VALUES (3, 1, 1, 'sea'), (3, 2, 1, 'sea'), (4, 0, 0, 'land')",
            tiles = listOf(
                "INSERT INTO images VALUES (?, 'sea')" to arrayOf(byteArrayOf(7)),
                "INSERT INTO images VALUES (?, 'land')" to arrayOf(byteArrayOf(8, 8)),
            ),
        )
    }

    @Test
    fun mbtilesInBothLayouts() {
        val plain = MBTilesArchive.open(plainMbtiles().toOkioPath())!!
        assertEquals("png", plain.format)
        assertEquals("plain", plain.metadata["name"])
        // The metadata names no zoom range, yet 1..2 is expected, the levels of the two stored
        // tiles.
        assertEquals(1 to 2, plain.minZoom to plain.maxZoom)
        // TMS row 0 at zoom 2 is XYZ row 3.
        assertContentEquals(big, plain.getTileTms(2, 3, 0))
        assertContentEquals(big, plain.getTile(2, 3, 3))
        // At zoom 1 the row flip is 1 - y, so stored TMS row 1 is XYZ row 0.
        assertContentEquals(byteArrayOf(1, 1), plain.getTile(1, 0, 0))
        // XYZ row 0 at zoom 2 is TMS row 3, where no tile is stored.
        assertNull(plain.getTile(2, 3, 0))

        // Opened from the file's bytes rather than from a path.
        val dedup = MBTilesArchive.open(Files.readAllBytes(dedupMbtiles()))!!
        assertEquals(3 to 4, dedup.minZoom to dedup.maxZoom)
        // TMS cell (3, 2, 1) points through tile_id 'sea' to the shared image; cell (3, 1, 1)
        // points to the same one.
        assertContentEquals(byteArrayOf(7), dedup.getTileTms(3, 2, 1))
        // At zoom 4, XYZ row 15 is TMS row 16 - 1 - 15 = 0, the cell that points to 'land'.
        assertContentEquals(byteArrayOf(8, 8), dedup.getTile(4, 0, 15))
        // No map row exists for (3, 0, 0).
        assertNull(dedup.getTileTms(3, 0, 0))
    }

    /**
     * Three sources; the third gets the ID "vector", or with duplicate a second "web". The URL
     * template takes the zoom, column, row and extension.
     */
    private fun config(port: Int, duplicate: Boolean = false) = """
        {"lastUpdated":"17.12.2025","defaultMapTileSourceConfigId":"web","mapTileSourceConfigs":[
         {"type":"WebTileSource","id":"web","format":"image/png","maxZoom":5,
          "webUrlTemplate":"http://127.0.0.1:$port/{z}/{x}/{y}.{e}"},
         {"type":"LocalTileSource","id":"local","format":"image/png","relativeFilePaths":["plain.mbtiles"]},
         {"type":"LocalTileSource","id":"${if (duplicate) "web" else "vector"}","format":"image/webp"}]}
    """.trimIndent()

    @Test
    fun configurationReportsDuplicateIds() {
        // Only parsing happens here, so port 1 is never contacted.
        val parsed = MapTileSourceConfigurations.parseFromString(config(1, duplicate = true))
        assertEquals(listOf("Duplicate ID: web"), parsed.errors)
        // The duplicate is reported once and keeps no extra entry in the map.
        assertEquals(setOf("web", "local"), parsed.mapTileSourceConfigsMap.keys)
    }

    @Test
    fun tilesThroughTheManagerFromLocalAndWebSources() {
        // Writes plain.mbtiles, the relative path that the local source names.
        plainMbtiles()
        // The file served/2/1/3.png answers the request /2/1/3.png for the web tile TileID(2, 1,
        // 3).
        val served = Files.createDirectories(dir.resolve("served/2/1"))
        Files.write(served.resolve("3.png"), byteArrayOf(9, 9, 9))
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val file = dir.resolve("served").resolve(ex.requestURI.path.removePrefix("/"))
            if (Files.isRegularFile(file)) {
                val body = Files.readAllBytes(file)
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            } else {
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(404, -1)
                ex.close()
            }
        }
        server.start()
        val configFile = dir.resolve("sources.json").also { it.writeText(config(server.address.port)) }
        val manager = MapTileSourceManager.create(CIO)
        try {
            manager.configure(configFile.toOkioPath(), 1 shl 20, emptyMap())
            // The image/webp source fails the sanity check and is left out.
            assertEquals(setOf("web", "local"), manager.ids)

            val got = ConcurrentHashMap<TileID, ByteArray>()
            val missing = ConcurrentHashMap.newKeySet<TileID>()
            // Four tiles are requested, two per source, and each is reported once, with data or as
            // missing.
            val latch = CountDownLatch(4)
            val receiver = object : MapTileDataReceiver {
                override fun accept(tileID: TileID, requestID: Long, tileData: ByteArray?) {
                    // Null data marks a tile the source could not deliver.
                    if (tileData == null) missing += tileID else got[tileID] = tileData
                    latch.countDown()
                }
            }
            val web = manager.getMapTileDataProvider(manager.getMapTileSource("web"))!!
            // TileID(2, 0, 0) has no served file, so the 404 reaches the receiver as null.
            web.requestTileData(receiver, 1, setOf(TileID(2, 1, 3), TileID(2, 0, 0)))
            // The local source is TMS like its file, so rows are passed through.
            val local = manager.getMapTileDataProvider(manager.getMapTileSource("local"))!!
            assertEquals(1 to 2, local.minZoom to local.maxZoom)
            // The archive holds (1, 0, 1) but not (1, 1, 1), so the second tile is reported
            // missing.
            local.requestTileData(receiver, 2, setOf(TileID(2, 3, 0), TileID(1, 1, 1)))
            // The bounded wait makes a hung load fail the test instead of blocking it.
            assertTrue(latch.await(10, TimeUnit.SECONDS))
            assertContentEquals(byteArrayOf(9, 9, 9), got[TileID(2, 1, 3)])
            assertContentEquals(big, got[TileID(2, 3, 0)])
            assertEquals(setOf(TileID(2, 0, 0), TileID(1, 1, 1)), missing)
        } finally {
            // Runs even when an assertion fails, so the manager and the server are always shut
            // down.
            manager.dispose()
            server.stop(0)
        }
    }
}
