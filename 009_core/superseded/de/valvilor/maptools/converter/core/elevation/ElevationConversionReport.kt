/*
 * Holds the written output paths and the counts of sampled and populated cells.
 */
package de.valvilor.maptools.converter.core.elevation

import java.nio.file.Path

data class ElevationConversionReport(
    val outputs: List<Path>,
    val sampledCells: Long,
    val populatedCells: Long,
)
