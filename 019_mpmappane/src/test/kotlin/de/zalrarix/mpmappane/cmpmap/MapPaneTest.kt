/*
 * Drives the MapPane composable headlessly in a 400×300 image scene at density 1 and checks that
 * it draws a layer and that pointer input changes the pane's state. One VCMapPane, centred at 10°E
 * 50°N with a red circle layer, is drawn by MapPane and read back through pane.mapState after each
 * event. The hover callback writes into a local variable. A Compose state flag, which
 * UpdateMapPaneOrientation's callback clears, starts the turn back to north-up. Each pointer event
 * is followed by a rendered frame, so state read after mouse() already reflects that event.
 */
package de.zalrarix.mpmappane.cmpmap

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import de.zalrarix.gis.GIS
import de.zalrarix.mpmappane.cmpgraphics.CmpGraphics
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoCircle
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoGeometryVCMapLayer
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import de.zalrarix.mpmappane.vmap.layers.CoordinateTriple
import org.jetbrains.skia.Bitmap
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MapPaneTest {

    @Test
    fun `the composable draws the layers and pans, zooms, reports the hover location and turns back north-up`() {
        val wgs84 = GIS.ellipsoidFactory.WGS84
        val pane = VCMapPane(wgs84.createGeoCoordinate(10.0, 50.0), 1_000_000.0)
        pane.addLayer("geometry", GeoGeometryVCMapLayer("geometry", CmpGraphics).apply {
            add(GeoCircle(wgs84.createGeoCoordinate(10.0, 50.0), 20_000.0, listOf(CmpGraphics.fillStyle(CmpGraphics.colors.Red))))
        })
        var hovered: CoordinateTriple? = null
        // Compose state, so setting it recomposes the scene and UpdateMapPaneOrientation sees
        // true; its trailing lambda sets it back to false.
        var turning by mutableStateOf(false)
        val scene = ImageComposeScene(400, 300, Density(1f)) {
            MapPane(CmpGraphics, pane, 96.0, onPointerMove = { hovered = it })
            UpdateMapPaneOrientation(pane, 90.0, turning) { turning = false }
        }
        var time = 0L
        // Scene time is in nanoseconds, and each frame advances it by 16 ms, so 60 frames cover
        // 0.96 s of animation.
        fun frame() = scene.render(time).also { time += 16_000_000 }
        fun mouse(type: PointerEventType, x: Float, y: Float, scroll: Offset = Offset.Zero) {
            // Pointer events take milliseconds, hence the division of the nanosecond clock.
            scene.sendPointerEvent(type, Offset(x, y), scrollDelta = scroll, timeMillis = time / 1_000_000)
            frame()
        }

        val bitmap = Bitmap.makeFromImage(frame())
        // Pixel (200, 150) is the centre of the 400×300 scene, where the 20 km circle around the
        // pane's centre lies.
        assertEquals(0xFFFF0000.toInt(), bitmap.getColor(200, 150), "the circle is drawn at the centre")

        mouse(PointerEventType.Move, 100f, 100f)
        val viewport = pane.mapState.value.viewport
        assertEquals(viewport.toGeoCoordinate(viewport.createRasterCoordinate(100.0, 100.0)).lonDeg, hovered!!.location.lonDeg, 1e-9)

        // A negative y scroll delta zooms in by a factor of 1.2: the scale of 1,000,000 becomes
        // about 833,333.3.
        mouse(PointerEventType.Scroll, 100f, 100f, Offset(0f, -1f))
        assertEquals(1_000_000.0 / 1.2, pane.mapState.value.scale, 1e-3)
        // The zoom keeps the point under the pointer fixed, so the hovered location stays at
        // display x 100.
        assertEquals(100.0, pane.mapState.value.viewport.toDisplayCoordinate(hovered!!.location).x, 1e-6)

        val centre = pane.mapState.value.viewport.toGeoCoordinate(pane.mapState.value.viewport.createRasterCoordinate(200.0, 150.0))
        mouse(PointerEventType.Press, 200f, 150f)
        // Five moves of 10 px drag the pointer 50 px to the right; the check below asks only for
        // more than 30 px and for an unchanged y.
        for (i in 1..5) mouse(PointerEventType.Move, 200f + 10f * i, 150f)
        mouse(PointerEventType.Release, 250f, 150f)
        val moved = pane.mapState.value.viewport.toDisplayCoordinate(centre)
        assertTrue(moved.x > 230.0 && kotlin.math.abs(moved.y - 150.0) < 1e-6, "dragged with the pointer: $moved")

        pane.setMapOrientation(90.0)
        turning = true
        // Turning starts from 90°, and after 60 frames the orientation must be back at 0.
        repeat(60) { frame() }
        assertEquals(0.0, pane.mapState.value.mapOrientation, 1e-9)
        scene.close()
    }
}
