/*
 * Models a circular selection with a normalized center and a kilometer radius, checked on
 * construction. toGeoRegion maps the center linearly into the source bounds, and
 * normalizedEnvelope clips that region's bounds to the source before normalizing them.
 */
package de.valvilor.maptools.converter.core

import kotlin.math.max
import kotlin.math.min

/**
 * Kreis in normierten Quellkoordinaten (0 bis 1), Radius in Kilometern.
 * centerX wächst nach Osten, centerY wächst nach Süden.
 */
data class CircleSelection(
    val centerX: Float,
    val centerY: Float,
    val radiusKilometers: Double,
) : MapSelectionShape {
    init {
        require(centerX in 0f..1f && centerY in 0f..1f) {
            "Der Kreismittelpunkt liegt außerhalb der Quelle."
        }
        require(radiusKilometers.isFinite() && radiusKilometers > 0.0) {
            "Der Radius muss größer als null sein."
        }
    }

    override fun toGeoRegion(sourceBounds: GeoBounds): GeoSelectionRegion {
        // centerY 0 maps to north and 1 to south; e.g. north 50, south 48, centerY 0.25 gives
        // 49.5.
        val centerLatitude = sourceBounds.north - (sourceBounds.north - sourceBounds.south) * centerY
        val centerLongitude = sourceBounds.west + (sourceBounds.east - sourceBounds.west) * centerX
        return GeoCircleRegion(
            centerLatitude = centerLatitude,
            centerLongitude = centerLongitude,
            radiusKilometers = radiusKilometers,
        )
    }

    override fun normalizedEnvelope(sourceBounds: GeoBounds): NormalizedMapArea {
        val regionBounds = toGeoRegion(sourceBounds).bounds
        // Clipping keeps the envelope inside the source when the circle reaches past its edges.
        val clipped = GeoBounds(
            west = max(sourceBounds.west, regionBounds.west),
            south = max(sourceBounds.south, regionBounds.south),
            east = min(sourceBounds.east, regionBounds.east),
            north = min(sourceBounds.north, regionBounds.north),
        )
        return sourceBounds.normalizedAreaFor(clipped)
    }

    /**
     * Deltas are normalized; clamping keeps the copy valid for init, e.g. 0.9 + 0.3 becomes 1.0.
     */
    fun translated(deltaX: Float, deltaY: Float) = copy(
        centerX = (centerX + deltaX).coerceIn(0f, 1f),
        centerY = (centerY + deltaY).coerceIn(0f, 1f),
    )
}
