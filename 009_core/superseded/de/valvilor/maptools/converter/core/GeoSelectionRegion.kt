/*
 * Selection shapes that expose bounding boxes and point containment tests.
 */
package de.valvilor.maptools.converter.core

sealed interface GeoSelectionRegion {
    val bounds: GeoBounds
    fun contains(latitude: Double, longitude: Double): Boolean
}
