/*
 * Checks an image layer on a pane. A georeferenced image is drawn as two triangles placed on its
 * corners. The layer's event handler toggles a hole, scales it within a limit and claims moves
 * only inside it.
 */
package de.zalrarix.mpmappane

import de.zalrarix.gis.GIS
import de.zalrarix.mpmappane.vcmap.layers.images.GeoImageCorners
import de.zalrarix.mpmappane.vcmap.layers.images.ImageVCMapLayer
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import de.zalrarix.mpmappane.vmap.layers.CoordinateTriple
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ImageLayerTest {
    private val wgs84 = GIS.ellipsoidFactory.WGS84
    private fun geo(lon: Double, lat: Double) = wgs84.createGeoCoordinate(lon, lat)

    @Test
    fun `a georeferenced image lands on its corners and shows a hole that moves and resizes`() {
        val pane = VCMapPane(geo(10.0, 50.0), 200_000.0)
        val layer = ImageVCMapLayer("image", TestGraphics)
        pane.addLayer("image", layer)
        // The corners run upper-left, lower-left, lower-right, upper-right, spanning 0.2° by 0.1°
        // around the pane centre.
        layer.addGeoImage("chart", "200x100".toByteArray(), GeoImageCorners(geo(9.9, 50.05), geo(9.9, 49.95), geo(10.1, 49.95), geo(10.1, 50.05)))

        fun render(): List<Drawn> = RecordingDrawScope().also {
            pane.renderCanvas(it, pane.mapState.value, pane.mapContentState.value, 96.0, 800.0, 600.0)
        }.drawn
        val viewport = { pane.mapState.value.viewport }
        val images = render().filter { it.what == "image" }
        // Drawn as two triangles: both put the lower-left corner of the image on its corner.
        assertEquals(2, images.size)
        val lowerLeft = viewport().toDisplayCoordinate(geo(9.9, 49.95))
        // Compared within one pixel.
        assertEquals(lowerLeft.x, images[0].points[0].x, 1.0)
        assertEquals(lowerLeft.y, images[0].points[0].y, 1.0)

        // Builds the geographic, world and display forms of one location, as the handler takes
        // them.
        fun at(lon: Double, lat: Double): CoordinateTriple {
            val raster = viewport().toDisplayCoordinate(geo(lon, lat))
            return CoordinateTriple(geo(lon, lat), viewport().toWorldCoordinate(raster), raster)
        }
        val handler = layer.eventHandler!!
        // An action at the image centre turns the hole on.
        handler.action(at(10.0, 50.0))
        assertTrue(layer.isShowingHole())
        // The hole radius is read from the last word of the recorded clip entry.
        fun holeRadius() = render().first { it.what.startsWith("clip rect,circle") }.what.substringAfterLast(' ').toDouble()
        val radius = holeRadius()
        assertTrue(handler.scale(at(10.0, 50.0), 2.0))
        // Scaling by 2 about the centre doubles the radius.
        assertEquals(2 * radius, holeRadius(), 1e-6)
        handler.scale(at(10.0, 50.0), 10.0)
        assertEquals(2 * radius, holeRadius(), 1e-6, "a radius beyond 500 m is refused")
        // True means the handler took the move. The last argument is a time value.
        assertTrue(handler.move(at(10.0, 50.0), 1.0, 1.0, 1L))
        assertFalse(handler.move(at(10.09, 50.0), 1.0, 1.0, 2L), "a move outside the hole is the map's")
        // A second action at the same point turns the hole off.
        handler.action(at(10.0, 50.0))
        assertFalse(layer.isShowingHole())
    }
}
