/*
 * Defines an ellipsoid by a name and a semi-major axis, and stamps itself on each coordinate it
 * creates; bounds get their south-west corner through createGeoCoordinate, so they carry this
 * ellipsoid as well.
 */
package de.zalrarix.gis.internal.geo

import de.zalrarix.gis.geo.Ellipsoid
import de.zalrarix.gis.geo.GeoBounds
import de.zalrarix.gis.geo.GeoCoordinate

internal class EllipsoidImpl(
    private val ellipsoidName: String,
    private val semiMajorAxis: Double,
) : Ellipsoid {
    override fun getSemiMajorAxis(): Double = semiMajorAxis

    override fun createGeoCoordinate(lonDeg: Double, latDeg: Double): GeoCoordinate =
        GeoCoordinateImpl(this, lonDeg, latDeg)

    override fun createGeoBounds(refLonDeg: Double, refLatDeg: Double, widthDeg: Double, heightDeg: Double): GeoBounds =
        GeoBoundsImpl(createGeoCoordinate(refLonDeg, refLatDeg), widthDeg, heightDeg)

    /**
     * The name is used only here; equality stays by identity.
     */
    override fun toString(): String = "Ellipsoid [$ellipsoidName]"
}
