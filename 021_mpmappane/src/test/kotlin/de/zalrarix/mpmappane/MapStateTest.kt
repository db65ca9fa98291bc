/*
 * Checks map state through a pane: centring a location, zooming and turning about a pivot,
 * panning, the north-up lock, and keeping the centre on a resize. It also checks that a with-call
 * given an unchanged value returns the same state instance.
 */
package de.zalrarix.mpmappane

import de.zalrarix.gis.GIS
import de.zalrarix.gis.raster.RasterCoordinate
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class MapStateTest {
    private val wgs84 = GIS.ellipsoidFactory.WGS84

    private fun assertAt(x: Double, y: Double, actual: RasterCoordinate) {
        assertEquals(x, actual.x, 1e-6)
        assertEquals(y, actual.y, 1e-6)
    }

    private fun VCMapPane.render(width: Double, height: Double) =
        renderCanvas(RecordingDrawScope(), mapState.value, mapContentState.value, 96.0, width, height)

    @Test
    fun `the pane centres its location, zooms and turns about a pivot, pans, and keeps the centre on resizing`() {
        val berlin = wgs84.createGeoCoordinate(13.4, 52.5)
        val pane = VCMapPane(berlin, 50_000.0)
        pane.render(800.0, 600.0)
        // After the first render at 800 x 600, the location lies at the display centre, (400,
        // 300).
        assertAt(400.0, 300.0, pane.mapState.value.viewport.toDisplayCoordinate(berlin))

        pane.zoomIn()
        pane.zoomIn()
        // Two zoom steps from 1:50,000 together halve the scale denominator.
        assertEquals(25_000.0, pane.mapState.value.scale, 1e-6)
        val pivot = pane.mapState.value.viewport.createRasterCoordinate(100.0, 100.0)
        val underPivot = pane.mapState.value.viewport.toGeoCoordinate(pivot)
        pane.setScaleBy(2.0, pivot)
        assertEquals(12_500.0, pane.mapState.value.scale, 1e-6)
        // Zooming by 2 about the pivot halves the scale again, while the point under the pivot
        // stays at (100, 100).
        assertAt(100.0, 100.0, pane.mapState.value.viewport.toDisplayCoordinate(underPivot))

        pane.setTranslationBy(10.0, -20.0)
        // Panning by (10, -20) moves that point from (100, 100) to (110, 80).
        assertAt(110.0, 80.0, pane.mapState.value.viewport.toDisplayCoordinate(underPivot))

        // A quarter turn clockwise about the point under the pivot: a point 50 px to its right goes 50 px below it.
        val turnPivot = pane.mapState.value.viewport.createRasterCoordinate(110.0, 80.0)
        val right = pane.mapState.value.viewport.toGeoCoordinate(pane.mapState.value.viewport.createRasterCoordinate(160.0, 80.0))
        pane.setRotationBy(90.0, turnPivot)
        assertEquals(90.0, pane.mapState.value.viewport.rotation, 1e-9)
        assertAt(110.0, 130.0, pane.mapState.value.viewport.toDisplayCoordinate(right))

        pane.setMapOrientationNorthUp(true)
        pane.setRotationBy(30.0)
        // With north-up set, the orientation is held at 0 and the rotation is ignored.
        assertEquals(0.0, pane.mapState.value.mapOrientation)

        // Resizing keeps the location at the centre of the display.
        pane.setBothRefPoints(berlin.let { pane.mapState.value.projection.toProjectedCoordinate(it) })
        pane.render(1000.0, 400.0)
        assertAt(500.0, 200.0, pane.mapState.value.viewport.toDisplayCoordinate(berlin))
    }

    @Test
    fun `an unchanged value keeps the same state, so layers are not told of a change`() {
        val state = MapState.DEFAULT.withDPI(160.0)
        // assertSame checks identity: an equal value must not create a new state.
        assertSame(state, state.withDPI(160.0))
        assertSame(state, state.withScale(state.scale))
        assertSame(state, state.withDisplayBounds(state.displayBounds))
        val northUp = state.withMapOrientationNorthUp(true)
        // A rotation while north-up returns the same instance.
        assertSame(northUp, northUp.withRotationBy(45.0))
    }
}
