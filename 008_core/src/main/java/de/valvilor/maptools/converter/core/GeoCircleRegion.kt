/*
 * Describes a circular selection region from a center in degrees and a radius in kilometers.
 * contains compares great-circle distance to the radius, so points on the circle count as inside;
 * bounds is a lazily built box whose checks throw only on first access, not at construction.
 */
package de.valvilor.maptools.converter.core

import kotlin.math.PI
import kotlin.math.cos

data class GeoCircleRegion(
    val centerLatitude: Double,
    val centerLongitude: Double,
    val radiusKilometers: Double,
) : GeoSelectionRegion {
    init {
        require(centerLatitude in -90.0..90.0 && centerLongitude in -180.0..180.0)
        require(radiusKilometers.isFinite() && radiusKilometers > 0.0)
    }

    override val bounds: GeoBounds by lazy {
        val latitudeDelta = radiusKilometers / EARTH_MEAN_RADIUS_KM * 180.0 / PI
        // Longitude degrees shrink with cos(latitude), so at 60° latitude the delta doubles; the
        // 1e-6 floor avoids division by zero at a pole.
        val longitudeDelta = latitudeDelta /
            cos(centerLatitude * PI / 180.0).coerceAtLeast(1e-6)

        val west = centerLongitude - longitudeDelta
        val east = centerLongitude + longitudeDelta
        val south = centerLatitude - latitudeDelta
        val north = centerLatitude + latitudeDelta
        require(west >= -180.0 && east <= 180.0) {
            "Kreise über den 180. Längengrad werden nicht unterstützt."
        }
        require(south >= -90.0 && north <= 90.0) {
            "Kreise über einen Pol werden nicht unterstützt."
        }
        GeoBounds(west, south, east, north)
    }

    override fun contains(latitude: Double, longitude: Double): Boolean {
        val distance = greatCircleKilometers(
            centerLatitude,
            centerLongitude,
            latitude,
            longitude,
        )
        return distance <= radiusKilometers
    }
}
