/*
 * Carries two Long counters: cells processed and cells populated.
 */
package de.valvilor.maptools.converter.core.elevation

internal data class GeoTiffStripResult(
    val processedCells: Long,
    val populatedCells: Long,
)
