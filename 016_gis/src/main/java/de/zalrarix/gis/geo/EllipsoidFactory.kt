package de.zalrarix.gis.geo

/**
 * The known ellipsoids and the builders and line generators that work on them.
 */
interface EllipsoidFactory {
    val WGS84: Ellipsoid

    fun createGeoBoundsBuilder(ellipsoid: Ellipsoid): GeoBoundsBuilder

    fun getGeoLineGenerator(ellipsoid: Ellipsoid, geoLineType: GeoLineType): GeoLineGenerator

    /**
     * A generator that runs every line along the given interpolator.
     */
    fun createGeoLineGenerator(interpolator: GeoLineInterpolator): GeoLineGenerator
}
