/*
 * Snaps requested bounds onto a reference grid's pixel lattice and gives cell-centre coordinates
 * for the result. createAligned rounds the bounds outward to whole reference cells, counted from
 * the reference origin, and rebuilds the edges from those cell indices.
 */
package de.valvilor.maptools.converter.core.raster

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.ranges.coerceAtLeast

internal data class RasterOutputGrid(
    val bounds: NativeRasterGrid,
    val width: Int,
    val height: Int,
    val pixelWidth: Double,
    val pixelHeight: Double,
) {
    /**
     * Long product, since for example 50000 by 50000 cells exceeds the Int range.
     */
    val cellCount = width.toLong() * height.toLong()

    fun xAt(column: Int): Double = bounds.west + (column + 0.5) * pixelWidth

    /**
     * Rows count down from north, so y falls as the row grows.
     */
    fun yAt(row: Int): Double = bounds.north - (row + 0.5) * pixelHeight

    companion object {
        fun createAligned(bounds: NativeRasterGrid, reference: NativeRasterGrid): RasterOutputGrid {
            // The tiny epsilon stops an edge lying on a grid line from gaining a cell through
            // rounding; for example reference west 0, pixelWidth 10 and bounds 105 to 131 give
            // columns 10 to 14, width 4.
            val firstColumn = floor((bounds.west - reference.west) / reference.pixelWidth + 0.000000001).toLong()
            val endColumn = ceil((bounds.east - reference.west) / reference.pixelWidth - 0.000000001).toLong()
            val firstRow = floor((reference.north - bounds.north) / reference.pixelHeight + 0.000000001).toLong()
            val endRow = ceil((reference.north - bounds.south) / reference.pixelHeight - 0.000000001).toLong()
            val width = (endColumn - firstColumn).coerceAtLeast(1)
            val height = (endRow - firstRow).coerceAtLeast(1)
            require(width <= Int.MAX_VALUE && height <= Int.MAX_VALUE) { "Das Ausgaberaster ist zu groß." }
            val west = reference.west + firstColumn * reference.pixelWidth
            val north = reference.north - firstRow * reference.pixelHeight
            return RasterOutputGrid(
                bounds = NativeRasterGrid(
                    west = west,
                    south = north - height * reference.pixelHeight,
                    east = west + width * reference.pixelWidth,
                    north = north,
                    pixelWidth = reference.pixelWidth,
                    pixelHeight = reference.pixelHeight,
                ),
                width = width.toInt(),
                height = height.toInt(),
                pixelWidth = reference.pixelWidth,
                pixelHeight = reference.pixelHeight,
            )
        }
    }
}
