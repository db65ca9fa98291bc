package de.valvilor.maptools.converter.core.elevation

/**
 * Private to this file; pairs the row count with populated cells.
 */
private data class PreviewRowsResult(
    val rowCount: Int,
    val populatedCells: Int,
)
