/*
 * Describes an elevation raster by its bounds, grid size, optional resolution, nodata value,
 * reference system and nodata correction, and rejects grids smaller than 2 × 2 or non-positive
 * resolutions.
 */
package de.valvilor.maptools.converter.core

data class ElevationMetadata(
    val bounds: GeoBounds,
    val width: Int,
    val height: Int,
    val resolutionMeters: Double?,
    val noDataValue: Double?,
    val coordinateReferenceSystem: String?,
    val noDataCorrection: ElevationNoDataCorrection? = null,
) {
    init {
        require(width > 1 && height > 1) { "Das Höhenraster muss mindestens 2 × 2 Werte enthalten." }
        if (resolutionMeters != null) {
            require(resolutionMeters > 0.0) { "Die Rasterauflösung muss positiv sein." }
        }
    }

    /**
     * Puts the primary nodata value first, then the correction values, e.g. -9999 with correction
     * [0.0] gives [-9999, 0.0].
     */
    val effectiveNoDataValues: List<Double>
        get() = buildList {
            noDataValue?.let(::add)
            addAll(noDataCorrection?.additionalNoDataValues.orEmpty())
        }
}
