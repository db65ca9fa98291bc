/*
 * Describes an elevation grid's bounds and raster size with optional resolution, no-data value and
 * reference system; construction rejects grids below 2 × 2 and non-positive resolutions.
 */
package de.valvilor.maptools.converter.core

/**
 * Geografische und rasterbezogene Metadaten eines Geländemodells.
 */
data class ElevationMetadata(
    val bounds: GeoBounds,
    val width: Int,
    val height: Int,
    val resolutionMeters: Double?,
    val noDataValue: Double?,
    val coordinateReferenceSystem: String?,
) {
    init {
        require(width > 1 && height > 1) {
            "Das Höhenraster muss mindestens 2 × 2 Werte enthalten."
        }
        require(resolutionMeters == null || resolutionMeters > 0.0) {
            "Die Rasterauflösung muss positiv sein."
        }
    }
}
