/*
 * Holds a flat array of coordinate pairs, and construction fails unless it holds at least two
 * whole pairs.
 */
package de.valvilor.maptools.converter.core.preview

data class PreviewPolyline(val coordinates: DoubleArray, val featureClass: PreviewFeatureClass) {
    init {
        require(coordinates.size >= 4 && coordinates.size % 2 == 0)
    }
}
