/*
 * Computes points along one line of the chosen GeoLineType. All three kinds share deltaLon, the
 * longitude step folded into the shorter way round, and differ in how the fraction moves the
 * latitude, or the position on the sphere for great circles. Fractions at or beyond 0 and 1 return
 * the stored end points themselves.
 */
package de.zalrarix.gis.internal.geo

import de.zalrarix.gis.geo.Ellipsoid
import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.geo.GeoLineInterpolator
import de.zalrarix.gis.geo.GeoLineType
import de.zalrarix.gis.util.normalizedValue180
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * A line between two points on a sphere; longitudes take the shorter way around.
 */
internal class GeoLineInterpolatorImpl(
    private val ellipsoid: Ellipsoid,
    private val type: GeoLineType,
    private val from: GeoCoordinate,
    private val to: GeoCoordinate,
) : GeoLineInterpolator {
    /**
     * For example, from 170 to -170 gives 20 rather than -340, so a straight line at fraction 0.75
     * reaches 185; straight and rhumb points are not folded back into -180..180.
     */
    private val deltaLon = normalizedValue180(to.lonDeg - from.lonDeg)

    override fun getFrom(): GeoCoordinate = from

    override fun getTo(): GeoCoordinate = to

    override fun pointAt(fraction: Double): GeoCoordinate = when {
        fraction <= 0.0 -> from
        fraction >= 1.0 -> to
        else -> when (type) {
            GeoLineType.STRAIGHT -> ellipsoid.createGeoCoordinate(
                from.lonDeg + fraction * deltaLon, from.latDeg + fraction * (to.latDeg - from.latDeg))
            GeoLineType.GREAT_CIRCLE -> greatCircle(fraction)
            GeoLineType.RHUMB_LINE -> rhumbLine(fraction)
        }
    }

    /**
     * Interpolates on the unit sphere between the two end vectors by the angle omega between them;
     * q uses from.lonDeg + deltaLon, which marks the same point as to.lonDeg. Longitudes come back
     * from atan2 within -180..180.
     */
    private fun greatCircle(f: Double): GeoCoordinate {
        val p = unit(from.lonDeg, from.latDeg)
        val q = unit(from.lonDeg + deltaLon, to.latDeg)
        val dot = (p[0] * q[0] + p[1] * q[1] + p[2] * q[2]).coerceIn(-1.0, 1.0)
        val omega = kotlin.math.acos(dot)
        // For (nearly) equal end points sin(omega) is about zero, so the start point is returned
        // instead of dividing by it.
        if (omega < 1e-12) return ellipsoid.createGeoCoordinate(from.lonDeg, from.latDeg)
        val a = sin((1 - f) * omega) / sin(omega)
        val b = sin(f * omega) / sin(omega)
        val x = a * p[0] + b * q[0]
        val y = a * p[1] + b * q[1]
        val z = a * p[2] + b * q[2]
        return ellipsoid.createGeoCoordinate(
            Math.toDegrees(atan2(y, x)), Math.toDegrees(atan2(z, sqrt(x * x + y * y))))
    }

    /**
     * A constant course is a straight line in Mercator, so longitude and the Mercator ordinate psi
     * both change linearly; 2 * atan(exp(psi)) - PI / 2 turns psi back into a latitude, with psi =
     * 0 giving 0 degrees.
     */
    private fun rhumbLine(f: Double): GeoCoordinate {
        // Linear in longitude and in the Mercator ordinate.
        val psi0 = mercatorY(from.latDeg)
        val psi1 = mercatorY(to.latDeg)
        val psi = psi0 + f * (psi1 - psi0)
        val lat = Math.toDegrees(2 * atan(exp(psi)) - PI / 2)
        return ellipsoid.createGeoCoordinate(from.lonDeg + f * deltaLon, lat)
    }

    private fun mercatorY(latDeg: Double): Double {
        // The clamp keeps tan finite: at exactly 90 degrees the argument would reach PI / 2.
        val lat = Math.toRadians(latDeg.coerceIn(-MAX_LAT, MAX_LAT))
        return ln(tan(PI / 4 + lat / 2))
    }

    private fun unit(lonDeg: Double, latDeg: Double): DoubleArray {
        val lon = Math.toRadians(lonDeg)
        val lat = Math.toRadians(latDeg)
        return doubleArrayOf(cos(lat) * cos(lon), cos(lat) * sin(lon), sin(lat))
    }

    private companion object {
        const val MAX_LAT = 89.999999
    }
}
