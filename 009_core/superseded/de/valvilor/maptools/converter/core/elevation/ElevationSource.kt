/*
 * Declares a closeable elevation lookup with bounds and cell size, whose sample may return null.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds

import java.io.Closeable

internal interface ElevationSource : Closeable {
    val bounds: GeoBounds
    val cellSizeDegrees: Double

    fun sample(longitude: Double, latitude: Double): Double?
}
