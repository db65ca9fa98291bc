/*
 * Maps between geographic coordinates and a square plane of side 2 * PI * R, with R the semi-major
 * axis: x is R times the longitude in radians, y is R * ln(tan(PI / 4 + lat / 2)), and
 * toGeoCoordinate inverts both. Latitudes are clamped to plus or minus MAX_LAT. Lines are drawn
 * either straight in the plane or through a geographic interpolator from GIS.ellipsoidFactory.
 */
package de.zalrarix.gis.internal.proj

import de.zalrarix.gis.GIS
import de.zalrarix.gis.geo.Ellipsoid
import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.geo.GeoLineType
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.ProjectedLineGenerator
import de.zalrarix.gis.proj.Projection
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

/**
 * Spherical ("web") Mercator on the ellipsoid's semi-major axis, in meters; valid for latitudes up
 * to about ±85.0511°, where the plane is square.
 */
internal class PseudoMercatorProjection(private val ellipsoid: Ellipsoid, private val projectionName: String) : Projection {
    private val radius = ellipsoid.semiMajorAxis
    /**
     * For WGS84, R = 6378137 m gives a halfSize of about 20037508.34 m, which is the x of
     * longitude 180.
     */
    private val halfSize = PI * radius

    /**
     * A closed ring counter-clockwise from the south-west corner; the fifth point repeats the
     * first.
     */
    private val boundary: List<ProjectedCoordinate> = listOf(
        createProjectedCoordinate(-halfSize, -halfSize),
        createProjectedCoordinate(halfSize, -halfSize),
        createProjectedCoordinate(halfSize, halfSize),
        createProjectedCoordinate(-halfSize, halfSize),
        createProjectedCoordinate(-halfSize, -halfSize),
    )

    override fun getEllipsoid(): Ellipsoid = ellipsoid

    override fun getProjectedBoundary(): List<ProjectedCoordinate> = boundary

    override fun createProjectedCoordinate(x: Double, y: Double): ProjectedCoordinate = ProjectedCoordinateImpl(x, y)

    override fun toProjectedCoordinate(location: GeoCoordinate): ProjectedCoordinate {
        // Longitudes are not clamped, so 190 degrees gives an x beyond halfSize.
        val lat = Math.toRadians(location.latDeg.coerceIn(-MAX_LAT, MAX_LAT))
        return ProjectedCoordinateImpl(radius * Math.toRadians(location.lonDeg), radius * ln(tan(PI / 4 + lat / 2)))
    }

    /**
     * The inverse of the forward formulas: y = 0 gives latitude 0, and x = halfSize gives
     * longitude 180.
     */
    override fun toGeoCoordinate(x: Double, y: Double): GeoCoordinate =
        ellipsoid.createGeoCoordinate(Math.toDegrees(x / radius), Math.toDegrees(2 * atan(exp(y / radius)) - PI / 2))

    /**
     * Mercator stretches lengths by 1 / cos(latitude).
     */
    override fun toProjectedDistance(location: GeoCoordinate, meters: Double): Double =
        meters / cos(Math.toRadians(location.latDeg.coerceIn(-MAX_LAT, MAX_LAT)))

    /**
     * A rhumb line is straight in Mercator; other lines run through their geographic course.
     */
    override fun getProjectedLineGenerator(geoLineType: GeoLineType): ProjectedLineGenerator =
        if (geoLineType == GeoLineType.RHUMB_LINE) {
            // Runs straight in x and y; f is used as given, so values outside 0..1 extend the
            // line.
            ProjectedLineGenerator { from, to, f ->
                createProjectedCoordinate(from.x + f * (to.x - from.x), from.y + f * (to.y - from.y))
            }
        } else {
            // The generator is fetched once; each evaluation turns both ends back into geographic
            // coordinates, builds a new interpolator and projects the point at f.
            val geoLineGenerator = GIS.ellipsoidFactory.getGeoLineGenerator(ellipsoid, geoLineType)
            ProjectedLineGenerator { from, to, f ->
                toProjectedCoordinate(
                    geoLineGenerator.createInterpolator(toGeoCoordinate(from.x, from.y), toGeoCoordinate(to.x, to.y)).pointAt(f))
            }
        }

    override fun toString(): String = "Projection [$projectionName]"

    /**
     * Equal when name and ellipsoid match; EllipsoidImpl compares by identity, so projections
     * built from the one WGS84 instance are equal, and hashCode follows the same two fields.
     */
    override fun equals(other: Any?): Boolean =
        other is PseudoMercatorProjection && other.projectionName == projectionName && other.ellipsoid == ellipsoid

    override fun hashCode(): Int = 31 * projectionName.hashCode() + ellipsoid.hashCode()

    private companion object {
        // The latitude at which y reaches PI * R, so clamping to it keeps the plane square.
        const val MAX_LAT = 85.05112877980659
    }
}
