package examples

import com.sun.net.httpserver.Filter
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.SimpleFileServer
import de.zalrarix.aipbrowserde.ReleaseConfig
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.mpmappane.maps.mbtiles.MBTilesArchive
import de.zalrarix.mpmappane.maps.model.MapTileSourceManager
import de.zalrarix.mpmappane.maps.model.configs.MapTileSourceConfigurations
import de.zalrarix.mpmappane.maps.model.data.MapTileDataReceiver
import io.ktor.client.engine.cio.CIO
import okio.Path.Companion.toOkioPath
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

private fun png(color: Color): ByteArray {
    // TYPE_INT_RGB has no alpha, so every tile is opaque.
    val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { this.color = color; fillRect(0, 0, 256, 256); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** Writes an MBTiles file with SQLite: the plain `tiles` layout, or the `map` + `images` layout. */
private fun writeMbtiles(file: Path, dedup: Boolean) {
    DriverManager.getConnection("jdbc:sqlite:$file").use { c ->
        c.createStatement().use { s ->
            s.execute("CREATE TABLE metadata (name TEXT, value TEXT)")
            // The archive's name in its metadata is its file name.
            s.execute("INSERT INTO metadata VALUES ('name', '${file.fileName}'), ('format', 'png'), ('minzoom', '0'), ('maxzoom', '2')")
            if (dedup) {
                s.execute("CREATE TABLE map (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_id TEXT)")
                s.execute("CREATE TABLE images (tile_data BLOB, tile_id TEXT)")
                s.execute("CREATE UNIQUE INDEX images_id ON images (tile_id)")
            } else {
                s.execute("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
                s.execute("CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row)")
            }
        }
        // Every tile of zooms 0..2 (TMS rows); in the dedup layout the rows of one zoom share an image.
        for (z in 0..2) for (x in 0 until (1 shl z)) for (y in 0 until (1 shl z)) {
            // For example, z = 2, y = 3 gives Color(120, 220, 200). The largest channel values,
            // 120 and 220, stay within 0..255.
            val data = png(Color(60 * z, 100 + 40 * y, 200))
            if (dedup) {
                c.prepareStatement("INSERT INTO map VALUES (?, ?, ?, ?)").use {
                    it.setInt(1, z); it.setInt(2, x); it.setInt(3, y); it.setString(4, "z$z-y$y"); it.execute()
                }
                // Only the first tile with a given id stores its image; later tiles with the same
                // id add a map row only.
                c.prepareStatement("INSERT OR IGNORE INTO images SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM images WHERE tile_id = ?)").use {
                    it.setBytes(1, data); it.setString(2, "z$z-y$y"); it.setString(3, "z$z-y$y"); it.execute()
                }
            } else {
                c.prepareStatement("INSERT INTO tiles VALUES (?, ?, ?, ?)").use {
                    it.setInt(1, z); it.setInt(2, x); it.setInt(3, y); it.setBytes(4, data); it.execute()
                }
            }
        }
    }
}

/** Map tile library (020): MBTiles, tile-source configurations, tiles through the manager; 014 supplies the User-Agent. */
fun main() {
    val dir = createTempDirectory("maps-example")
    println("== MBTiles")
    for ((name, dedup) in listOf("plain.mbtiles" to false, "dedup.mbtiles" to true)) {
        writeMbtiles(dir.resolve(name), dedup)
        // The !! throws if open returns null for either file.
        val archive = MBTilesArchive.open(dir.resolve(name).toOkioPath())!!
        println("$name: zoom ${archive.minZoom}..${archive.maxZoom}, format ${archive.format}, metadata ${archive.metadata}")
        // At zoom 2, XYZ row 0 is TMS row 2² - 1 - 0 = 3, so both reads should give the same
        // bytes. Zoom 3 lies above maxzoom, and no tile of that zoom is stored.
        println("  tile z2 x1 y0 (XYZ): ${archive.getTile(2, 1, 0)?.size} bytes, same tile as TMS row 3: " +
            "${archive.getTileTms(2, 1, 3)?.contentEquals(archive.getTile(2, 1, 0))}, z3: ${archive.getTile(3, 0, 0)}")
        archive.close()
    }

    println("== Tile server on this machine (static files) and source configuration")
    val served = dir.resolve("served")
    // Only these two zoom-1 tiles exist on the server; any other request finds no file.
    for ((z, x, y) in listOf(Triple(1, 0, 0), Triple(1, 1, 0))) {
        served.resolve("$z/$x").createDirectories().resolve("$y.png").writeBytes(png(Color.ORANGE))
    }
    var userAgent: String? = null
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // The filter runs before the file handler and keeps the User-Agent of the latest request.
    server.createContext("/", SimpleFileServer.createFileHandler(served)).filters +=
        Filter.beforeHandler("user agent") { userAgent = it.requestHeaders.getFirst("User-Agent") }
    server.start()
    val config = dir.resolve("map-sources.json")
    config.writeText(
        """
        {"lastUpdated":"17.12.2025","defaultMapTileSourceConfigId":"local-web",
         "mapTileSourceConfigs":[
          {"type":"WebTileSource","id":"local-web","format":"image/png","maxZoom":1,"attribution":"example tiles",
           "webUrlTemplate":"http://127.0.0.1:${server.address.port}/{z}/{x}/{y}.{e}"},
          {"type":"LocalTileSource","id":"archives","format":"image/png","relativeFilePaths":["dedup.mbtiles","plain.mbtiles"]},
          {"type":"LocalTileSource","id":"archives","format":"image/png"}]}
        """.trimIndent()
    )
    // Parses the file on its own and prints the errors list before the manager reads the same
    // file.
    println("parsed, errors: ${MapTileSourceConfigurations.parseFromString(Files.readString(config)).errors}")

    val release = ReleaseConfig.release
    val manager = MapTileSourceManager.create(CIO)
    manager.configure(
        config.toOkioPath(), 1 shl 20,
        mapOf("release.appname" to release.appName, "release.version" to release.version, "release.build" to release.build),
    )
    println("sources ${manager.ids}, default ${manager.defaultId}, last updated ${manager.lastUpdated}")
    // Tile 1/1/1 has no file on the server, so its answer is expected without data.
    val requests = mapOf("local-web" to setOf(TileID(1, 0, 0), TileID(1, 1, 0), TileID(1, 1, 1)), "archives" to setOf(TileID(2, 1, 3)))
    // One count per requested tile: 3 + 1 = 4.
    val done = CountDownLatch(requests.values.sumOf { it.size })
    val receiver = object : MapTileDataReceiver {
        override fun accept(tileID: TileID, requestID: Long, tileData: ByteArray?) {
            // A null tileData prints as "no tile"; every callback counts down, whether or not it
            // has data.
            println("  request $requestID: $tileID -> ${tileData?.let { "${it.size} bytes" } ?: "no tile"}")
            done.countDown()
        }
    }
    // mapOf keeps insertion order, so local-web gets request id 1 and archives gets id 2.
    requests.entries.forEachIndexed { i, (id, tiles) ->
        val source = manager.getMapTileSource(id)
        manager.getMapTileDataProvider(source)!!.requestTileData(receiver, i + 1L, tiles)
    }
    // Waits at most ten seconds; if callbacks are missing, the run goes on without an error.
    done.await(10, TimeUnit.SECONDS)
    println("User-Agent the tile server saw: $userAgent")
    manager.dispose()
    server.stop(0)
}
