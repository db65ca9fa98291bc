/*
 * Pairs a row count with the number of populated cells.
 */
package de.valvilor.maptools.converter.core.elevation

internal data class PreviewRowsResult(
    val rowCount: Int,
    val populatedCells: Int,
)
