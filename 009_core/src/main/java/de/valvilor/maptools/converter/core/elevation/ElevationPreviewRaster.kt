/*
 * Holds a row-major grid of elevation samples with its geographic bounds and value range; the init
 * block rejects any instance whose size, populated count or range is inconsistent.
 */
package de.valvilor.maptools.converter.core.elevation

import de.valvilor.maptools.converter.core.GeoBounds

data class ElevationPreviewRaster(
    val bounds: GeoBounds,
    val width: Int,
    val height: Int,
    val elevations: FloatArray,
    val minimumElevationMeters: Float,
    val maximumElevationMeters: Float,
    val populatedCells: Int,
) {
    init {
        require(width > 1 && height > 1)
        require(elevations.size == width * height)
        require(populatedCells in 1..elevations.size)
        require(minimumElevationMeters.isFinite() && maximumElevationMeters.isFinite())
        require(minimumElevationMeters <= maximumElevationMeters)
    }

    /**
     * Row-major lookup with no own bounds check: width 4, column 1, row 2 reads element 9.
     */
    fun elevationAt(column: Int, row: Int): Float = elevations[row * width + column]
}
