/*
 * Rectangular selection region whose containment test is its bounds, inclusive on all four edges.
 */
package de.valvilor.maptools.converter.core

data class GeoRectangleRegion(override val bounds: GeoBounds) : GeoSelectionRegion {
    override fun contains(latitude: Double, longitude: Double): Boolean {
        return latitude in bounds.south..bounds.north &&
            longitude in bounds.west..bounds.east
    }
}
