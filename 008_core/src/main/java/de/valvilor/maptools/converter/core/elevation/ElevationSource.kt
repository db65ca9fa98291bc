/*
 * This is the contract for closable height sources: bounds, a cell size and point sampling that
 * may return null. Preview preparation and no-data reporting default to doing nothing.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds
import java.io.Closeable

/**
 * Geografisch referenzierte Höhenabtastung.
 */
internal interface ElevationSource : Closeable {
    val bounds: GeoBounds
    val cellSizeDegrees: Double

    fun sample(longitude: Double, latitude: Double): Double?

    fun preparePreview(requestedBounds: GeoBounds, width: Int, height: Int) = Unit

    fun noDataCorrectionReport(): ElevationNoDataCorrectionReport? = null
}
