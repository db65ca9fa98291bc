/*
 * Runs the gis library through its public factories and a few internal classes. It covers angle
 * normalization, geographic bounds across the antimeridian, a geoid grid parsed from text,
 * viewports mapping between display, projected and geographic coordinates, and tile selection in
 * top-down and TMS row order. The tests share the WGS84 ellipsoid, so meter values follow from its
 * semi-major axis.
 */
package de.zalrarix.gis

import de.zalrarix.gis.internal.geo.GeoBoundsBuilderImpl
import de.zalrarix.gis.internal.geo.GeoidHeightModelFactoryImpl
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileScheme
import de.zalrarix.gis.tiles.TileSchemeSettings
import de.zalrarix.gis.util.normalizeLongitudeRelativeToPoint
import de.zalrarix.gis.util.normalizedLatitude
import de.zalrarix.gis.util.normalizedLongitude
import de.zalrarix.gis.util.normalizedValue180
import de.zalrarix.gis.util.normalizedValue360
import de.zalrarix.gis.util.toDecimalDegree
import kotlin.math.PI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GisJobsTest {
    private val wgs84 = GIS.ellipsoidFactory.WGS84

    @Test
    fun angleHelpers() {
        // Degrees, minutes and seconds combine as 12 + 30/60 + 45/3600 = 12.5125, and the sign of
        // the degrees applies to the whole value.
        assertEquals(-12.5125, toDecimalDegree(-12, 30, 45.0), 1e-12)
        assertFailsWith<IllegalArgumentException> { toDecimalDegree(1, 60, 0.0) }
        // A latitude past a pole folds back: 100 becomes 180 - 100 = 80.
        assertEquals(80.0, normalizedLatitude(100.0))
        assertEquals(-80.0, normalizedLatitude(-100.0))
        assertEquals(-170.0, normalizedLongitude(190.0))
        assertEquals(180.0, normalizedValue180(-180.0))
        assertEquals(-170.0, normalizedValue180(190.0))
        // This range includes 0 and excludes 360: -10 becomes 350, and 720 becomes 0.
        assertEquals(350.0, normalizedValue360(-10.0))
        assertEquals(0.0, normalizedValue360(720.0))
        // -170 is moved by 360 to 190, which lies within 180 degrees of the reference 170.
        assertEquals(190.0, normalizeLongitudeRelativeToPoint(-170.0, 170.0))
    }

    @Test
    fun boundsAcrossTheAntimeridian() {
        // The three longitudes lie closest across the antimeridian. Going east from 170 to -175
        // spans 10 + 5 = 15 degrees, so the centre is 170 + 7.5 = 177.5.
        val builder = GIS.ellipsoidFactory.createGeoBoundsBuilder(wgs84)
        builder.addCoordinate(170.0, 10.0)
        builder.addCoordinate(-175.0, 20.0)
        builder.addCoordinate(178.0, 15.0)
        val bounds = builder.toGeoBounds()
        assertEquals(170.0, bounds.westBoundLongitude)
        assertEquals(-175.0, bounds.eastBoundLongitude)
        assertEquals(15.0, bounds.widthDeg, 1e-9)
        assertEquals(177.5, builder.centerPointLongitude, 1e-9)
        // -179 is numerically below the west bound, but it counts as inside because the box wraps
        // past 180.
        assertTrue(bounds.contains(-179.0, 12.0))
        assertTrue(builder.containsCoordinate(-179.0, 12.0))
        assertFalse(bounds.contains(0.0, 12.0))
        assertFalse(bounds.contains(-179.0, 25.0))

        val eastPart = wgs84.createGeoBounds(-178.0, 12.0, 2.0, 2.0)
        assertTrue(bounds.intersects(eastPart))
        assertTrue(bounds.encloses(eastPart))
        // -176 plus width 5 reaches -171, beyond the east bound -175, so the boxes overlap without
        // enclosure.
        val straddling = wgs84.createGeoBounds(-176.0, 18.0, 5.0, 5.0)
        assertTrue(bounds.intersects(straddling))
        assertFalse(bounds.encloses(straddling))
        // corners inside are not enough: the whole world, or a wide box wrapping round into this one
        assertFalse(bounds.encloses(wgs84.createGeoBounds(171.0, 12.0, 360.0, 2.0)))
        // 0 with width 200 ends at -160, and -170 with width 190 ends at 20. The second box passes
        // through -160..0, which the first lacks.
        assertFalse(wgs84.createGeoBounds(0.0, 0.0, 200.0, 10.0).encloses(wgs84.createGeoBounds(-170.0, 2.0, 190.0, 2.0)))
        assertTrue(wgs84.createGeoBounds(23.4, 0.0, 3.0, 3.0).encloses(wgs84.createGeoBounds(25.2, 1.0, 1.2, 1.0)))
        assertFalse(bounds.intersects(wgs84.createGeoBounds(0.0, 0.0, 10.0, 10.0)))
    }

    @Test
    fun builderRejectsMixedEllipsoidsAndOutOfRangeValues() {
        val other = de.zalrarix.gis.internal.geo.EllipsoidImpl("other", 6378000.0)
        val builder = GeoBoundsBuilderImpl(wgs84.createGeoCoordinate(1.0, 1.0))
        assertFailsWith<IllegalArgumentException> { builder.addCoordinate(other.createGeoCoordinate(2.0, 2.0)) }
        assertFailsWith<IllegalArgumentException> { builder.addCoordinate(181.0, 0.0) }
        assertFailsWith<IllegalArgumentException> { GeoBoundsBuilderImpl().addCoordinate(1.0, 1.0) }
    }

    @Test
    fun geoidHeightsFromAGrid() {
        // 90° grid over the whole globe: rows 90, 0, -90; columns 0, 90, 180, 270, 360.
        val grid = """
            -90 90 0 360 90 90
            10 10 10 10 10
            0 20 40 -20 0
            -30 -30 -30 -30 -30
        """.trimIndent().encodeToByteArray()
        val model = GeoidHeightModelFactoryImpl().getGeoidHeightModel("EGM96", grid)
        // Arguments are longitude, then latitude; longitude 90 on the equator row hits the grid
        // value 20 exactly.
        assertEquals(20.0, model.getGeoidHeight(90.0, 0.0), 1e-9)
        assertEquals(30.0, model.getGeoidHeight(135.0, 0.0), 1e-9)
        // Latitude 45 is halfway between the equator value 20 and the polar row's 10, so the
        // result is 15.
        assertEquals(15.0, model.getGeoidHeight(90.0, 45.0), 1e-9)
        // West longitudes wrap onto the 0..360 grid: -45 is 315, between -20 and 0.
        assertEquals(-10.0, model.getGeoidHeight(-45.0, 0.0), 1e-9)
        assertFailsWith<IllegalArgumentException> { GeoidHeightModelFactoryImpl().getGeoidHeightModel("EGM2008", grid) }
        assertFailsWith<IllegalArgumentException> {
            // The grid needs 3 rows by 5 columns, 15 values, but only 3 follow.
            GeoidHeightModelFactoryImpl().getGeoidHeightModel("EGM96", "-90 90 0 360 90 90 1 2 3".encodeToByteArray())
        }
    }

    @Test
    fun viewportGeoBounds() {
        val projection = GIS.projectionFactory.createProjection("WGS84-PseudoMercator")
        val center = projection.toProjectedCoordinate(wgs84.createGeoCoordinate(10.0, 50.0))
        val vf = GIS.viewportFactory
        val viewport = vf.createViewport(
            projection, vf.createRasterBounds(0.0, 0.0, 800.0, 600.0), 0.0, 1_000_000.0, 96.0,
            vf.createRasterCoordinate(400.0, 300.0), center
        )
        // At 1:1,000,000 and 96 dpi, one pixel is 0.0254/96 m on paper, about 264.58 world meters.
        val mpp = 1_000_000.0 * 0.0254 / 96.0
        assertEquals(mpp, viewport.worldMetersPerPixel, 1e-9)
        // The reference pixel (400, 300) shows the centre. The left edge therefore lies 400 pixels
        // west, and the top edge 300 pixels north, because display y grows downward while world y
        // grows north.
        assertEquals(center.x - 400 * mpp, viewport.worldBounds.minX, 1e-6)
        assertEquals(center.y + 300 * mpp, viewport.worldBounds.maxY, 1e-6)
        // The display's top-left corner lies north-west of the centre.
        val topLeft = viewport.toGeoCoordinate(vf.createRasterCoordinate(0.0, 0.0))
        assertTrue(topLeft.lonDeg < 10.0 && topLeft.latDeg > 50.0)
        val back = viewport.toDisplayCoordinate(topLeft)
        assertEquals(0.0, back.x, 1e-6)
        assertEquals(0.0, back.y, 1e-6)

        val geo = viewport.geoBounds
        // Without rotation, the top-left pixel is the north-west corner, so it sets both the west
        // and the north bound.
        assertEquals(topLeft.lonDeg, geo.westBoundLongitude, 1e-9)
        assertEquals(topLeft.latDeg, geo.northBoundLatitude, 1e-9)
        assertTrue(geo.contains(10.0, 50.0))

        // Turned by 90°, the 800 px wide display spans 800 px of world north-south.
        val turned = vf.createViewport(
            projection, viewport.displayBounds, 90.0, 1_000_000.0, 96.0, viewport.displayRefPoint, center
        )
        assertEquals(800 * mpp, turned.worldBounds.height, 1e-6)
        // Turned 90 degrees clockwise, north points to the display's right: 100 pixels' worth
        // north of the centre lands at x 400 + 100 = 500.
        val north = turned.toDisplayCoordinate(projection.createProjectedCoordinate(center.x, center.y + 100 * mpp))
        assertEquals(500.0, north.x, 1e-6)
        assertEquals(300.0, north.y, 1e-6)
    }

    @Test
    fun viewportOutsideTheProjectionGetsZeroBounds() {
        val projection = GIS.projectionFactory.createProjection("WGS84-PseudoMercator")
        val vf = GIS.viewportFactory
        // y at 10π times the semi-major axis lies far beyond the projection's valid area, so the
        // viewport shows no geographic area.
        val far = projection.createProjectedCoordinate(0.0, 10 * PI * wgs84.semiMajorAxis)
        val viewport = vf.createViewport(
            projection, vf.createRasterBounds(0.0, 0.0, 100.0, 100.0), 0.0, 1000.0, 96.0,
            vf.createRasterCoordinate(50.0, 50.0), far
        )
        assertEquals(0.0, viewport.geoBounds.widthDeg)
        assertFailsWith<IllegalArgumentException> { GIS.projectionFactory.createProjection("UTM32") }
    }

    @Test
    fun tileRowsCountFromTheTopOrForTmsFromTheBottom() {
        val projection = GIS.projectionFactory.createProjection("WGS84-PseudoMercator")
        val half = PI * wgs84.semiMajorAxis
        val xyz = TileSchemeSettings(TileScheme(-half, half, -half, half, 1, 1, 0, 20, false), projection, 256, 256)
            .withZoomLevel(2)
        val tms = TileSchemeSettings(TileScheme(-half, half, -half, half, 1, 1, 0, 20, true), projection, 256, 256)
            .withZoomLevel(2)
        // A small box just north-east of (0, 0) lies in column 2, the second row from the top.
        assertEquals(listOf(TileID(2, 2, 1)), xyz.getTileIDs(1.0, 1.0, 10.0, 10.0))
        // A level-2 tile is half/2 wide. The point (1, 1) gives column floor((1 + half)/(half/2))
        // = 2 and row 2 counted from the bottom. TMS keeps row 2, while XYZ flips it to 4 - 1 - 2
        // = 1.
        assertEquals(listOf(TileID(2, 2, 2)), tms.getTileIDs(1.0, 1.0, 10.0, 10.0))
        // Converting back flips row 1 to row 2 from the bottom, so minY = -half + 2·half/2 = 0.
        val b = xyz.getTileBounds(TileID(2, 2, 1))
        assertEquals(0.0, b.minX, 1e-6)
        assertEquals(0.0, b.minY, 1e-6)
        assertEquals(half / 2, b.maxY, 1e-6)
        // A box twice the world's size clamps to columns and rows 0..3, giving 4 x 4 = 16 tiles.
        assertEquals(16, xyz.getTileIDs(-2 * half, -2 * half, 4 * half, 4 * half).size)

        // At 1:1000 and 96 dpi a pixel is about 0.265 m: level 19 tile pixels (0.299 m) are coarser,
        // level 20 (0.149 m) is the first fine enough; a switch factor of 2 accepts level 19.
        assertEquals(20, xyz.withDPI(96.0).withBestZoomLevel(1000.0, 1.0).zoomLevel)
        assertEquals(19, xyz.withDPI(96.0).withBestZoomLevel(1000.0, 2.0).zoomLevel)
        // At 1:1e12 the ratio is below 1, so the level comes out negative and clamps to the
        // minimum, 0.
        assertEquals(0, xyz.withBestZoomLevel(1e12, 1.0).zoomLevel)
    }
}
