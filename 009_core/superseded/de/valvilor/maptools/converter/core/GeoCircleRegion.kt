/*
 * Circular selection region: a point is inside when greatCircleKilometers from the center is at
 * most the radius, and its bounding box is computed lazily once.
 */
package de.valvilor.maptools.converter.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

data class GeoCircleRegion(
    val centerLatitude: Double,
    val centerLongitude: Double,
    val radiusKilometers: Double
) : GeoSelectionRegion {
    init {
        require(centerLatitude in -90.0..90.0 && centerLongitude in -180.0..180.0)
        // Zero, negative, NaN and infinite radii throw.
        require(radiusKilometers.isFinite() && radiusKilometers > 0.0)
    }

    // Bounding box of the circle, using the mean Earth radius in kilometers.
    override val bounds: GeoBounds by lazy {
        // Converts kilometers to degrees of latitude, so a radius of about 111.19 km gives 1
        // degree.
        val angularRadius = radiusKilometers / 6371.0088 * 180.0 / PI
        // A degree of longitude shrinks with cos(latitude), and the floor avoids division by zero
        // at the poles.
        val longitudeFactor = cos(centerLatitude * PI / 180.0).coerceAtLeast(1.0e-6)
        val longitudeRadius = angularRadius / longitudeFactor
        val west = (centerLongitude - longitudeRadius).coerceAtLeast(-180.0)
        val east = (centerLongitude + longitudeRadius).coerceAtMost(180.0)
        val south = (centerLatitude - angularRadius).coerceAtLeast(-90.0)
        val north = (centerLatitude + angularRadius).coerceAtMost(90.0)
        // Clamping at the map edges can collapse a side, so east and north are kept at least 1e-9
        // above west and south to pass the GeoBounds checks.
        GeoBounds(
            west = west,
            south = south,
            east = east.coerceAtLeast(west + 1.0e-9),
            north = north.coerceAtLeast(south + 1.0e-9)
        )
    }

    override fun contains(latitude: Double, longitude: Double): Boolean {
        return greatCircleKilometers(centerLatitude, centerLongitude, latitude, longitude) <= radiusKilometers
    }
}
