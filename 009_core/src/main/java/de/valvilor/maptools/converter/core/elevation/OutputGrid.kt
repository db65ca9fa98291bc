/*
 * Builds a regular raster over geographic bounds and maps row and column indices to cell-centre
 * coordinates. The factory rounds cell counts up and widens the bounds to whole cells, keeping the
 * west and north edges fixed.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds
import kotlin.math.ceil

data class OutputGrid(val bounds: GeoBounds, val width: Int, val height: Int, val cellSize: Double) {
    val cellCount: Long = width.toLong() * height

    /**
     * Returns the cell centre, for example west 10, cell size 0.5, column 2 gives 11.25.
     */
    fun longitudeAt(column: Int): Double = bounds.west + (column + .5) * cellSize

    /**
     * Rows count southward from the north edge.
     */
    fun latitudeAt(row: Int): Double = bounds.north - (row + .5) * cellSize

    companion object {
        fun create(bounds: GeoBounds, requestedCellSize: Double): OutputGrid {
            require(requestedCellSize.isFinite() && requestedCellSize > 0) { "Die Rasterauflösung ist ungültig." }
            // Rounding up covers the whole extent, so a width of 1.1 at 0.5 gives 3 columns. Zero
            // width still gives one column.
            val columns = ceil((bounds.east - bounds.west) / requestedCellSize).toLong().coerceAtLeast(1)
            val rows = ceil((bounds.north - bounds.south) / requestedCellSize).toLong().coerceAtLeast(1)
            require(columns <= Int.MAX_VALUE && rows <= Int.MAX_VALUE && columns * rows <= Int.MAX_VALUE) {
                "Das gewählte Ausgaberaster ist zu groß. Bitte wähle einen kleineren Bereich."
            }
            // South and east move outward so the bounds hold exactly the whole cells.
            val normalizedBounds = GeoBounds(
                bounds.west,
                bounds.north - rows * requestedCellSize,
                bounds.west + columns * requestedCellSize,
                bounds.north,
            )
            return OutputGrid(normalizedBounds, columns.toInt(), rows.toInt(), requestedCellSize)
        }
    }
}
