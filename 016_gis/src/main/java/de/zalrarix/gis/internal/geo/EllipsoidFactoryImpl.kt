/*
 * Supplies the one WGS84 ellipsoid, with a semi-major axis of 6378137 m, and builds bounds
 * builders and line generators for it; the generators are lambdas that make their interpolators on
 * demand.
 */
package de.zalrarix.gis.internal.geo

import de.zalrarix.gis.geo.Ellipsoid
import de.zalrarix.gis.geo.EllipsoidFactory
import de.zalrarix.gis.geo.GeoBoundsBuilder
import de.zalrarix.gis.geo.GeoLineGenerator
import de.zalrarix.gis.geo.GeoLineInterpolator
import de.zalrarix.gis.geo.GeoLineType

internal object EllipsoidFactoryImpl : EllipsoidFactory {
    override val WGS84: Ellipsoid = EllipsoidImpl("WGS84", 6378137.0)

    override fun createGeoBoundsBuilder(ellipsoid: Ellipsoid): GeoBoundsBuilder = GeoBoundsBuilderImpl(ellipsoid)

    /**
     * Each call returns a new generator that captures the ellipsoid and line type, and makes a
     * fresh interpolator for each pair of end points.
     */
    override fun getGeoLineGenerator(ellipsoid: Ellipsoid, geoLineType: GeoLineType): GeoLineGenerator =
        GeoLineGenerator { from, to -> GeoLineInterpolatorImpl(ellipsoid, geoLineType, from, to) }

    /**
     * The interpolator is the one line the generator knows, so it is handed back for any end points.
     */
    override fun createGeoLineGenerator(interpolator: GeoLineInterpolator): GeoLineGenerator =
        GeoLineGenerator { _, _ -> interpolator }
}
