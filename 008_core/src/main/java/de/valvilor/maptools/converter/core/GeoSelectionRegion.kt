/*
 * Selection shape giving a bounding box and a point-containment test.
 */
package de.valvilor.maptools.converter.core

sealed interface GeoSelectionRegion {
    val bounds: GeoBounds
    fun contains(latitude: Double, longitude: Double): Boolean
}
