/*
 * Checks that a geometry layer on a pane draws circles, rectangles, markers, lines, polylines,
 * polygons and interpolated lines where their geographic positions fall. It renders once into a
 * recording draw scope at 800 x 600 pixels. It then compares the recorded shapes with points that
 * the viewport computes for the same coordinates.
 */
package de.zalrarix.mpmappane

import de.zalrarix.gis.GIS
import de.zalrarix.gis.geo.GeoLineType
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoCircle
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoGeometryGroup
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoGeometryVCMapLayer
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoInterpolatedLine
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoLine
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoMarker
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoPolygon
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoPolyline
import de.zalrarix.mpmappane.vcmap.layers.geom.GeoRectangle
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class GeometryTest {
    private val wgs84 = GIS.ellipsoidFactory.WGS84
    private fun geo(lon: Double, lat: Double) = wgs84.createGeoCoordinate(lon, lat)

    @Test
    fun `the geometry layer draws each kind of object where it lies`() {
        // The pane is centred on the same point as the circle, rectangle and marker, so their
        // expected display positions all derive from one centre.
        val pane = VCMapPane(geo(10.0, 50.0), 20_000_000.0)
        val layer = GeoGeometryVCMapLayer("geom", TestGraphics)
        pane.addLayer("geom", layer)
        val style = listOf(TestGraphics.fillStyle(TestGraphics.colorFromArgb(-1)))
        // A triangle pointing up, with its tip 10 pixels above its anchor. The marker turns it by
        // 90°, so the tip should end 10 pixels east of the centre.
        val markerPath = TestGraphics.path().apply { moveTo(0.0, -10.0); lineTo(5.0, 5.0); lineTo(-5.0, 5.0); close() }
        // Samples the same great circle as the polyline, so both are checked below for the same
        // bulge.
        val interpolator = wgs84.let { GIS.ellipsoidFactory.getGeoLineGenerator(it, GeoLineType.GREAT_CIRCLE).createInterpolator(geo(-20.0, 40.0), geo(40.0, 60.0)) }
        layer.set(
            GeoCircle(geo(10.0, 50.0), 100_000.0, style),
            GeoRectangle(geo(10.0, 50.0), 50_000.0, 50_000.0, style),
            GeoGeometryGroup(listOf(
                GeoMarker(geo(10.0, 50.0), markerPath, 90.0, style),
                GeoLine(geo(0.0, 45.0), geo(20.0, 55.0), shapeStyles = style, graphics = TestGraphics),
                GeoPolyline(listOf(geo(-20.0, 40.0), geo(40.0, 60.0)), GeoLineType.GREAT_CIRCLE, style, TestGraphics),
                GeoPolygon(listOf(geo(0.0, 45.0), geo(20.0, 45.0), geo(10.0, 55.0)), shapeStyles = style, graphics = TestGraphics),
                GeoInterpolatedLine(interpolator, style, TestGraphics),
            ))
        )
        val scope = RecordingDrawScope()
        // The viewport is read after this render, which gives the pane its 800 x 600 size.
        pane.renderCanvas(scope, pane.mapState.value, pane.mapContentState.value, 96.0, 800.0, 600.0)
        val viewport = pane.mapState.value.viewport
        val drawn = scope.drawn
        // Group members are flattened into drawing order: the circle and the rectangle are drawn
        // as primitives, and each of the five group members as a path.
        assertEquals(listOf("circle", "rect", "path", "path", "path", "path", "path"), drawn.map { it.what })

        val centre = viewport.toDisplayCoordinate(geo(10.0, 50.0))
        val (circleCentre, circleEdge) = drawn[0].points
        assertEquals(centre.x, circleCentre.x, 1e-6)
        // The expected radius in pixels is 100 km turned into projected units at the centre,
        // divided by the world meters per pixel.
        val radius = viewport.projection.toProjectedDistance(geo(10.0, 50.0), 100_000.0) / viewport.worldMetersPerPixel
        assertEquals(radius, circleEdge.x - circleCentre.x, 1e-6)
        // The marker's tip, pointing north, is turned east by its azimuth.
        assertEquals(centre.x + 10.0, drawn[2].points[0].x, 1e-6)
        // y stays at the centre's y because a 90° turn of an upward tip moves it sideways only.
        assertEquals(centre.y, drawn[2].points[0].y, 1e-6)

        // Lines run from their first point; great circles are sampled and bulge north of the chord.
        val line = drawn[3].points
        val start = viewport.toDisplayCoordinate(geo(0.0, 45.0))
        assertEquals(start.x, line[0].x, 1e-3)
        assertEquals(start.y, line[0].y, 1e-3)
        for (greatCircle in listOf(drawn[4].points, drawn[6].points)) {
            // More than four points shows the great circle was sampled, not drawn as its two end
            // points.
            assertTrue(greatCircle.size > 4)
            val mid = greatCircle[greatCircle.size / 2]
            // The chord's y at the middle sample's x, interpolated linearly between the first and
            // last points.
            val chordY = greatCircle.first().y + (greatCircle.last().y - greatCircle.first().y) * (mid.x - greatCircle.first().x) / (greatCircle.last().x - greatCircle.first().x)
            // Display y grows downward, so a bulge to the north means a smaller y. The 5 pixel
            // margin keeps rounding from passing the test.
            assertTrue(mid.y < chordY - 5)
        }
        // A polygon runs back to its first corner.
        assertEquals(drawn[5].points.first().x, drawn[5].points.last().x, 1e-6)
        assertEquals(drawn[5].points.first().y, drawn[5].points.last().y, 1e-6)
    }
}
