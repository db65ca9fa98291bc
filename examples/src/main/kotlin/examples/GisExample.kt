/*
 * Runs the GIS library over four topics in turn and prints each result. These are the angle
 * conversion and normalisation helpers, a bounds builder fed points on both sides of the
 * antimeridian with containment, enclosure and intersection tests, a geoid model read from a small
 * grid in a temporary file, and a rotated viewport whose geographic bounds and corner position are
 * derived.
 */
package examples

import de.zalrarix.gis.GIS
import de.zalrarix.gis.internal.geo.GeoidHeightModelFactoryImpl
import de.zalrarix.gis.util.normalizeLongitudeRelativeToPoint
import de.zalrarix.gis.util.normalizedLatitude
import de.zalrarix.gis.util.normalizedLongitude
import de.zalrarix.gis.util.normalizedValue180
import de.zalrarix.gis.util.normalizedValue360
import de.zalrarix.gis.util.toDecimalDegree
import kotlin.io.path.createTempFile
import kotlin.io.path.readBytes
import kotlin.io.path.writeText

/** GIS library (016): angle helpers, bounds across the antimeridian, geoid heights, a viewport's bounds. */
fun main() {
    println("== Angles")
    // 50°06'40" is 50 + 6/60 + 40/3600, about 50.1111 degrees.
    println("50°06'40\" N = ${toDecimalDegree(50, 6, 40.0)}°, 8°41'W = ${toDecimalDegree(-8, 41, 0.0)}°")
    println("latitude 100 -> ${normalizedLatitude(100.0)}, longitude 190 -> ${normalizedLongitude(190.0)}")
    println("180-range of 540 -> ${normalizedValue180(540.0)}, 360-range of -90 -> ${normalizedValue360(-90.0)}")
    println("-175 next to 170 -> ${normalizeLongitudeRelativeToPoint(-175.0, 170.0)}")

    println("== Bounds from points around the antimeridian (Fiji)")
    val wgs84 = GIS.ellipsoidFactory.WGS84
    val builder = GIS.ellipsoidFactory.createGeoBoundsBuilder(wgs84)
    // Two points have longitudes near +180 and two near −180, so a narrow box around them has to
    // cross the antimeridian.
    listOf(177.2 to -17.8, -179.9 to -16.2, 178.4 to -19.1, -178.5 to -18.0).forEach { (lon, lat) -> builder.addCoordinate(lon, lat) }
    val fiji = builder.toGeoBounds()
    println("west ${fiji.westBoundLongitude}, east ${fiji.eastBoundLongitude}, south ${fiji.southBoundLatitude}, " +
        "north ${"%.1f".format(fiji.northBoundLatitude)}, width ${"%.1f".format(fiji.widthDeg)}°, centre ${builder.centerPoint}")
    // 179.9 and −179 lie on opposite sides of the antimeridian within the span of the points,
    // while 0 lies on the far side of the globe.
    println("contains 179.9/-17: ${fiji.contains(179.9, -17.0)}, contains -179/-17: ${fiji.contains(-179.0, -17.0)}, " +
        "contains 0/-17: ${fiji.contains(0.0, -17.0)}")
    val taveuni = wgs84.createGeoBounds(179.8, -17.0, 0.5, 0.5)
    val tonga = wgs84.createGeoBounds(-176.0, -22.0, 2.0, 3.0)
    println("encloses Taveuni box: ${fiji.encloses(taveuni)}, intersects Tonga box: ${fiji.intersects(tonga)}")

    println("== Geoid heights from a small EGM96-layout grid (45° spacing, made for this example)")
    val grid = createTempFile("egm96-small", ".grd")
    // The grid text has five rows of nine values; it is written to a temporary file and read back
    // as bytes, which is what the model factory takes.
    grid.writeText(
        """
        -90 90 0 360 45 45
        14.9 14.9 14.9 14.9 14.9 14.9 14.9 14.9 14.9
        -2.0 45.6 -5.1 3.2 -1.5 -8.4 1.9 -12.0 -2.0
        17.2 -42.8 -18.1 36.5 23.0 -3.6 -6.0 4.2 17.2
        -3.5 -12.3 -28.8 -17.6 11.8 5.9 -7.1 -17.9 -3.5
        -29.5 -29.5 -29.5 -29.5 -29.5 -29.5 -29.5 -29.5 -29.5
        """.trimIndent()
    )
    val geoid = GeoidHeightModelFactoryImpl().getGeoidHeightModel("EGM96", grid.readBytes())
    for ((name, lon, lat) in listOf(Triple("Frankfurt", 8.68, 50.11), Triple("Honolulu", -157.86, 21.31), Triple("Cape Town", 18.42, -33.92))) {
        println("$name: geoid ${"%.2f".format(geoid.getGeoidHeight(lon, lat))} m above WGS84")
    }

    println("== Viewport: 800 x 600 px at 1:500,000, 96 dpi, centred on Frankfurt, turned 30°")
    val projection = GIS.projectionFactory.createProjection("WGS84-PseudoMercator")
    val vf = GIS.viewportFactory
    // At 96 dpi a pixel is 0.0254/96 m on screen, about 0.000265 m, which at 1:500,000 comes to
    // about 132.3 m at the nominal scale.
    val viewport = vf.createViewport(
        projection, vf.createRasterBounds(0.0, 0.0, 800.0, 600.0), 30.0, 500_000.0, 96.0,
        vf.createRasterCoordinate(400.0, 300.0), projection.toProjectedCoordinate(wgs84.createGeoCoordinate(8.68, 50.11)),
    )
    val b = viewport.geoBounds
    println("%.1f m per pixel; geographic bounds W %.3f S %.3f E %.3f N %.3f".format(
        viewport.worldMetersPerPixel, b.westBoundLongitude, b.southBoundLatitude, b.eastBoundLongitude, b.northBoundLatitude))
    // Pixel (0, 0) is the top-left corner, 400 and 300 pixels away from the centre pixel that was
    // tied to Frankfurt.
    println("top-left pixel shows ${viewport.toGeoCoordinate(vf.createRasterCoordinate(0.0, 0.0))}")
}
