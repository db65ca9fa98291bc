/*
 * Builds a map pane from data generated on the spot and runs it either in a window or, by default,
 * in an offscreen Compose scene that saves a PNG after each step. createPane writes an MBTiles
 * archive and a folder of web tiles, and serves the folder over HTTP on 127.0.0.1. It then writes
 * a tile-source configuration naming both, and stacks tile, image, graticule and geometry layers
 * on one VCMapPane. MapPaneScreen puts that pane under three buttons and a hover label. main sends
 * synthetic mouse and touch events to the scene, advances the scene clock by hand and prints the
 * pane's scale, orientation and centre at every snapshot.
 */
package examples

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.scene.ComposeScenePointer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.SimpleFileServer
import de.zalrarix.gis.GIS
import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.geo.GeoLineType
import de.zalrarix.mpmappane.cmpgraphics.CmpGraphics
import de.zalrarix.mpmappane.cmpmap.MapPane
import de.zalrarix.mpmappane.cmpmap.UpdateMapPaneOrientation
import de.zalrarix.mpmappane.core.layers.tiles.internal.caches.RamTileImageCache
import de.zalrarix.mpmappane.maps.model.MapTileSourceManager
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoCircle
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoGeometryGroup
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoGeometryVCMapLayer
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoInterpolatedLine
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoLine
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoMarker
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoPolygon
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoPolyline
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoRectangle
import de.zalrarix.mpmappane.vcmap.layers.graticule.GraticuleMapLayer
import de.zalrarix.mpmappane.vcmap.layers.graticule.GridLabelMode
import de.zalrarix.mpmappane.vcmap.layers.graticule.GridNotation
import de.zalrarix.mpmappane.vcmap.layers.graticule.latitudeWithHemisphere
import de.zalrarix.mpmappane.vcmap.layers.graticule.longitudeWithHemisphere
import de.zalrarix.mpmappane.vcmap.layers.images.GeoImageCorners
import de.zalrarix.mpmappane.vcmap.layers.images.ImageVCMapLayer
import de.zalrarix.mpmappane.vcmap.layers.tiles.TileImageVCMapLayer
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import de.zalrarix.mpmappane.vmap.layers.CoordinateTriple
import de.zalrarix.mpmappane.vmap.layers.tiles.SimpleMapTileDataManager
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okio.Path.Companion.toOkioPath
import org.jetbrains.skia.EncodedImageFormat
import java.awt.BasicStroke
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Path
import java.sql.DriverManager
import javax.imageio.ImageIO
import kotlin.io.path.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import java.awt.Color as AwtColor

private val wgs84 = GIS.ellipsoidFactory.WGS84
/**
 * Longitude comes first, as in createGeoCoordinate(lon, lat); every coordinate in this file is
 * written lon, lat.
 */
private fun geo(lon: Double, lat: Double) = wgs84.createGeoCoordinate(lon, lat)

/** A 256 x 256 tile: a fill, a border and its z/x/y (XYZ rows). */
private fun tilePng(fill: AwtColor, label: String): ByteArray {
    val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB)
    image.createGraphics().apply {
        color = fill; fillRect(0, 0, 256, 256)
        // The rectangle spans pixels 1..254, so the 2-pixel stroke is not clipped at the image
        // edges.
        color = AwtColor.DARK_GRAY; stroke = BasicStroke(2f); drawRect(1, 1, 253, 253)
        drawString(label, 12, 24)
        dispose()
    }
    // ImageIO encodes the image as PNG into the buffer. These bytes are what both the MBTiles rows
    // and the served files hold.
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** An MBTiles file (plain `tiles` layout) with every tile of zooms 0..5. */
private fun writeMbtiles(file: Path) {
    // Opens the SQLite file through JDBC, creating it if needed; use closes the connection even
    // when a statement throws.
    DriverManager.getConnection("jdbc:sqlite:$file").use { c ->
        c.createStatement().use { s ->
            s.execute("CREATE TABLE metadata (name TEXT, value TEXT)")
            // The minzoom and maxzoom values match the 0..5 range that the loop below fills.
            s.execute("INSERT INTO metadata VALUES ('name', 'world'), ('format', 'png'), ('minzoom', '0'), ('maxzoom', '5')")
            s.execute("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            s.execute("CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row)")
        }
        // All 1 + 4 + 16 + 64 + 256 + 1024 = 1365 tiles go into one transaction, which is
        // committed once after the loop.
        c.autoCommit = false
        c.prepareStatement("INSERT INTO tiles VALUES (?, ?, ?, ?)").use { insert ->
            for (z in 0..5) for (x in 0 until (1 shl z)) for (y in 0 until (1 shl z)) {
                // The two shades alternate like a checkerboard, so that neighbouring tiles can be
                // told apart.
                val shade = if ((x + y) % 2 == 0) AwtColor(222, 235, 214) else AwtColor(200, 222, 190)
                // The stored tile_row is flipped to the TMS order while the label keeps the XYZ y.
                // For example, at z = 5, y = 0 is stored as row 31.
                insert.setInt(1, z); insert.setInt(2, x); insert.setInt(3, (1 shl z) - 1 - y)
                insert.setBytes(4, tilePng(shade, "mbtiles $z/$x/$y")); insert.execute()
            }
        }
        c.commit()
    }
}

/** A chart for the image overlay: a framed, half-transparent plate with a cross. */
private fun chartPng(): ByteArray {
    val image = BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB)
    image.createGraphics().apply {
        // The fill has alpha 200, so tiles under the chart stay partly visible.
        color = AwtColor(255, 240, 160, 200); fillRect(0, 0, 300, 200)
        color = AwtColor(160, 60, 0); stroke = BasicStroke(6f); drawRect(3, 3, 294, 194)
        drawLine(0, 0, 300, 200); drawLine(0, 200, 300, 0)
        dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** The pane with all its layers, on input made here: an MBTiles file and a tile server on 127.0.0.1. */
private fun createPane(dir: Path): VCMapPane {
    // The file name matches the relativeFilePaths entry of the archive source in the configuration
    // below.
    writeMbtiles(dir.resolve("world.mbtiles"))
    val served = dir.resolve("served")
    for (z in 0..6) for (x in 0 until (1 shl z)) for (y in 0 until (1 shl z)) {
        // Zooms 0..2 are served in full. Above that, only a block near the middle is served. For
        // example, at z = 6 (64 tiles a side) x runs 31..33 and y runs 15..32, and every other
        // request finds no file.
        if (z < 3 || (x in (1 shl z) / 2 - 1..(1 shl z) / 2 + 1 && y in (1 shl z) / 4 - 1..(1 shl z) / 2)) {
            served.resolve("$z/$x").createDirectories().resolve("$y.png")
                .writeBytes(tilePng(AwtColor(120, 170, 255, 90), "web $z/$x/$y"))
        }
    }
    // Port 0 lets the operating system pick a free port. The URL template reads it back from
    // server.address.port.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // The file handler maps a request path such as /3/4/2.png onto the file served/3/4/2.png.
    server.createContext("/", SimpleFileServer.createFileHandler(served))
    server.start()
    val config = dir.resolve("map-sources.json")
    config.writeText(
        """
        {"lastUpdated":"17.12.2025","defaultMapTileSourceConfigId":"archive",
         "mapTileSourceConfigs":[
          {"type":"LocalTileSource","id":"archive","format":"image/png","relativeFilePaths":["world.mbtiles"]},
          {"type":"WebTileSource","id":"local-web","format":"image/png","maxZoom":6,"attribution":"example tiles",
           "webUrlTemplate":"http://127.0.0.1:${server.address.port}/{z}/{x}/{y}.{e}"}]}
        """.trimIndent()
    )
    val sources = MapTileSourceManager.create(CIO)
    sources.configure(config.toOkioPath(), 1 shl 20, emptyMap())
    // Both tile layers share one HttpClient and one IO coroutine scope.
    val httpClient = HttpClient(CIO)
    val scope = CoroutineScope(Dispatchers.IO)
    // The id is both the layer id and the source id looked up in the manager. Each layer gets its
    // own RAM cache.
    fun tileLayer(id: String) = TileImageVCMapLayer(
        id, SimpleMapTileDataManager(httpClient, "MapPaneExample", sources.getMapTileSource(id), scope),
        RamTileImageCache(), CmpGraphics
    )

    val g = CmpGraphics
    // A fill plus a 2-wide red outline, shared by the circle, rectangle, marker and polygon.
    val fill = listOf(g.fillStyle(g.colorFromArgb(255, 40, 40, 120)), g.strokeStyle(g.colors.Red, 2.0))
    val blue = listOf(g.strokeStyle(g.colors.Blue, 3.0))
    // The dash pattern draws 12 units, then leaves a 6-unit gap.
    val green = listOf(g.strokeStyle(g.colorFromArgb(0, 140, 0, 255), 3.0, strokeDashArray = doubleArrayOf(12.0, 6.0)))
    // The tip is at (0, -16), the wings at (±9, 12) and the notch at (0, 6), so in its unrotated
    // form the arrow points towards negative y.
    val arrow = g.path().apply { moveTo(0.0, -16.0); lineTo(9.0, 12.0); lineTo(0.0, 6.0); lineTo(-9.0, 12.0); close() }
    // An interpolator along the great circle from (-5, 40) to (30, 60), drawn in green by
    // GeoInterpolatedLine.
    val greatCircle = GIS.ellipsoidFactory.getGeoLineGenerator(wgs84, GeoLineType.GREAT_CIRCLE)
        .createInterpolator(geo(-5.0, 40.0), geo(30.0, 60.0))

    return VCMapPane(geo(10.0, 50.0), 20_000_000.0).apply {
        // Layers are added under the ids that main later fetches with getLayer ("image",
        // "graticule").
        addLayer("archive", tileLayer("archive"))
        addLayer("web", tileLayer("local-web"))
        addLayer("image", ImageVCMapLayer("image", g).apply {
            // The corners span longitudes 2..9 and latitudes 44..49. The hole centre at 3.5, 45.5
            // lies inside that box.
            addGeoImage("chart", chartPng(), GeoImageCorners(geo(2.0, 49.0), geo(2.0, 44.0), geo(9.0, 44.0), geo(9.0, 49.0)))
            setHoleAt(3.5, 45.5)
            // main sets this to 500 before the close-up snapshot.
            setHoleRadius(100.0)
        })
        addLayer("graticule", GraticuleMapLayer("graticule", g, 1.0, rulesItself = true).apply {
            formatLongitude = ::longitudeWithHemisphere
            formatLatitude = ::latitudeWithHemisphere
        })
        addLayer("geometry", GeoGeometryVCMapLayer("geometry", g).apply {
            set(
                GeoCircle(geo(13.4, 52.5), 150_000.0, fill),
                GeoRectangle(geo(-3.7, 40.4), 200_000.0, 120_000.0, fill),
                GeoMarker(geo(10.0, 50.0), arrow, 45.0, fill),
                GeoGeometryGroup(listOf(
                    GeoLine(geo(-10.0, 36.0), geo(25.0, 36.0), shapeStyles = blue, graphics = g),
                    GeoPolyline(listOf(geo(-5.0, 58.0), geo(10.0, 63.0), geo(25.0, 58.0)), GeoLineType.RHUMB_LINE, blue, g),
                    GeoPolygon(listOf(geo(15.0, 40.0), geo(25.0, 40.0), geo(20.0, 46.0)), shapeStyles = fill, graphics = g),
                    GeoInterpolatedLine(greatCircle, green, g),
                )),
            )
        })
    }
}

/**
 * Longitude, then latitude, to three decimals in the default locale: geo(10.0, 50.0) gives
 * "10.000°, 50.000°". A null location gives "-".
 */
private fun label(location: GeoCoordinate?): String =
    location?.let { "%.3f°, %.3f°".format(it.lonDeg, it.latDeg) } ?: "-"

/** The map pane with zoom buttons, a north-up button and a line that shows the hovered location. */
@Composable
private fun MapPaneScreen(pane: VCMapPane, onHover: (CoordinateTriple?) -> Unit = {}) {
    // While this is non-null, UpdateMapPaneOrientation is composed with the orientation saved by
    // the N button. Its callback sets the value back to null, which removes it from composition.
    var northUpFrom by remember { mutableStateOf<Double?>(null) }
    var hover by remember { mutableStateOf<CoordinateTriple?>(null) }
    northUpFrom?.let { from ->
        UpdateMapPaneOrientation(pane, from, true) { northUpFrom = null }
    }
    Box(Modifier.fillMaxSize().background(Color.White)) {
        // Every pointer move updates the label state and is also passed on to the caller's
        // onHover.
        MapPane(CmpGraphics, pane, 96.0, onPointerMove = { hover = it; onHover(it) })
        // The buttons are 40 dp high with 10 dp gaps, starting 10 dp from the top and 10 dp from
        // the right edge. In the 1000 px scene at density 1, their centres are (970, 30), (970,
        // 80) and (970, 130).
        Column(Modifier.align(Alignment.TopEnd).offset((-10).dp, 10.dp)) {
            for ((text, action) in listOf<Pair<String, () -> Unit>>(
                "+" to pane::zoomIn,
                "-" to pane::zoomOut,
                "N" to { northUpFrom = pane.mapState.value.mapOrientation },
            )) {
                Box(Modifier.size(40.dp).background(Color(0xDDFFFFFF)).clickable(onClick = action), Alignment.Center) {
                    BasicText(text)
                }
                Spacer(Modifier.height(10.dp))
            }
        }
        BasicText(label(hover?.location), Modifier.align(Alignment.BottomStart).background(Color(0xDDFFFFFF)))
    }
}

/**
 * Map pane (019 + 021): a pane with tile layers (an MBTiles file and a tile server on 127.0.0.1),
 * a georeferenced image with its hole, the graticule and geometry objects. The pane is drawn
 * offscreen and driven by pointer events (scroll and button zoom, drag, hover, double tap, two-finger
 * turn, the animated return to north-up); each step is saved as a PNG in the folder given as first
 * argument (default `mappane-example`). With `--window` the same screen opens in a window.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun main(args: Array<String>) {
    // The output folder is the first argument not starting with "--", so --window is never taken
    // as a folder.
    val out = Path(args.firstOrNull { !it.startsWith("--") } ?: "mappane-example").createDirectories()
    val pane = createPane(createTempDirectory("mappane-example"))
    if ("--window" in args) {
        // application blocks until the window is closed; the return skips the offscreen run.
        application { Window(onCloseRequest = ::exitApplication, title = "Map pane") { MapPaneScreen(pane) } }
        return
    }
    var hovered: CoordinateTriple? = null
    // At density 1, dp equal pixels, so every coordinate below is a pixel position in the 1000 x
    // 700 scene.
    val scene = ImageComposeScene(1000, 700, Density(1f)) { MapPaneScreen(pane) { hovered = it } }
    // The scene clock is in nanoseconds. Each frame advances it by 16 ms, while Thread.sleep lets
    // real time pass between frames.
    var time = 0L
    fun frames(count: Int = 5, pauseMillis: Long = 40) = repeat(count) {
        Thread.sleep(pauseMillis); time += 16_000_000; scene.render(time)
    }
    fun snapshot(name: String) {
        frames(10)
        // Renders once more at the same time to encode the PNG, after ten frames have let the pane
        // settle.
        out.resolve("$name.png").writeBytes(scene.render(time).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        val state = pane.mapState.value
        println("$name: scale 1:%.0f, orientation %.1f°, centre %s".format(
            state.scale, state.mapOrientation, label(state.viewport.toGeoCoordinate(state.viewport.createRasterCoordinate(500.0, 350.0)))))
    }
    fun mouse(type: PointerEventType, x: Float, y: Float, scroll: Offset = Offset.Zero) {
        // Pointer events take milliseconds, so the nanosecond clock is divided by 1,000,000.
        scene.sendPointerEvent(type, Offset(x, y), scrollDelta = scroll, timeMillis = time / 1_000_000)
        frames(1, 10)
    }
    fun click(x: Float, y: Float) { mouse(PointerEventType.Press, x, y); mouse(PointerEventType.Release, x, y) }
    fun doubleTap(x: Float, y: Float) {
        click(x, y)
        // The second click comes 100 ms of scene time after the first, plus the frames each click
        // renders.
        time += 100_000_000
        click(x, y)
        frames(30)
    }

    // 40 frames with 50 ms pauses give two seconds of real time before the first snapshot.
    frames(40, 50)
    snapshot("1-start")
    // Three scroll steps with a negative y delta at the centre of the scene.
    repeat(3) { mouse(PointerEventType.Scroll, 500f, 350f, Offset(0f, -1f)) }
    snapshot("2-scroll-zoom-in")
    // This is the "+" button, whose centre is computed in MapPaneScreen.
    click(970f, 30f)
    snapshot("3-button-zoom-in")
    click(970f, 80f)
    snapshot("4-button-zoom-out")
    mouse(PointerEventType.Press, 500f, 350f)
    // Ten moves of (-20, -8) carry the pointer from (500, 350) to (300, 270), where it is
    // released.
    for (i in 1..10) mouse(PointerEventType.Move, 500f - 20f * i, 350f - 8f * i)
    mouse(PointerEventType.Release, 300f, 270f)
    snapshot("5-dragged")
    mouse(PointerEventType.Move, 600f, 400f)
    println("hover location callback: ${label(hovered?.location)}")
    // (1200, 800) lies outside the 1000 x 700 scene; the print after it shows what the hover
    // callback holds then.
    mouse(PointerEventType.Exit, 1200f, 800f)
    println("after leaving the pane: ${label(hovered?.location)}")

    val image = pane.getLayer("image") as ImageVCMapLayer
    // The screen position of the hole centre set in createPane, taken from the current viewport.
    val holeAt = pane.mapState.value.viewport.toDisplayCoordinate(geo(3.5, 45.5))
    doubleTap(holeAt.x.toFloat(), holeAt.y.toFloat())
    println("double tap on the hole: hole shown = ${image.isShowingHole()}")
    doubleTap(holeAt.x.toFloat(), holeAt.y.toFloat())
    println("double tap again: hole shown = ${image.isShowingHole()}")
    // Saved so that the reference point and the scale can be restored after the close-up.
    val before = pane.mapState.value
    pane.setBothRefPoints(before.projection.toProjectedCoordinate(geo(3.5, 45.5)))
    pane.setScale(50_000.0)
    image.setHoleRadius(500.0)
    snapshot("6-image-hole")
    pane.setBothRefPoints(before.worldRefPoint)
    pane.setScale(before.scale)

    // Two fingers turning about the centre by 5° per step.
    val ids = listOf(PointerId(1), PointerId(2))
    fun fingers(type: PointerEventType, degrees: Double, pressed: Boolean) {
        val pointers = ids.mapIndexed { i, id ->
            val a = Math.toRadians(degrees + 180.0 * i)
            // The two fingers sit opposite each other, 150 px from the centre at (500, 350). At 0°
            // they are at (650, 350) and (350, 350).
            ComposeScenePointer(id, Offset(500f + 150f * Math.cos(a).toFloat(), 350f + 150f * Math.sin(a).toFloat()), pressed, PointerType.Touch)
        }
        scene.sendPointerEvent(type, pointers, timeMillis = time / 1_000_000)
        frames(1, 10)
    }
    fingers(PointerEventType.Press, 0.0, true)
    // Eight steps of 5° each bring the fingers to 40°, where they are lifted.
    for (step in 1..8) fingers(PointerEventType.Move, 5.0 * step, true)
    fingers(PointerEventType.Release, 40.0, false)
    snapshot("7-turned")
    // The N button, followed by 60 frames so that the orientation update can complete before the
    // snapshot.
    click(970f, 130f)
    frames(60)
    snapshot("8-north-up")

    val graticule = pane.getLayer("graticule") as GraticuleMapLayer
    graticule.notation = GridNotation.DMS
    graticule.labelMode = GridLabelMode.ALONG_LINE
    snapshot("9-graticule-dms-along-line")
    scene.close()
    println("snapshots in ${out.toAbsolutePath()}")
    // The tile server is never stopped; System.exit ends the process along with it.
    System.exit(0)
}
