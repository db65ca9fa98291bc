package de.valvilor.maptools.converter.core.elevation

import java.nio.file.Path

/**
 * Fasst die erzeugten Dateien, die Zellzählungen und die NoData-Korrekturen
 * einer Höhenkonvertierung zusammen.
 */
data class ElevationConversionReport(
    val outputs: List<Path>,
    val sampledCells: Long,
    val populatedCells: Long,
    val noDataCorrections: List<ElevationNoDataCorrectionReport> = emptyList(),
)
