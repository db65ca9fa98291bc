/*
 * Holds the location, pixel size, resolution and channel layout of an image raster, and rejects
 * invalid combinations at construction.
 */
package de.valvilor.maptools.converter.core

/**
 * Beschreibt Lage, Größe, Auflösung und Kanalaufbau eines Bildrasters.
 */
data class RasterImageMetadata(
    val bounds: GeoBounds,
    val width: Int,
    val height: Int,
    val resolutionMeters: Double?,
    val coordinateReferenceSystem: String,
    val bandCount: Int,
    val bitsPerSample: Int,
    val hasAlpha: Boolean,
) {
    init {
        require(width > 0 && height > 0) { "Das Bildraster darf nicht leer sein." }
        // A null resolution skips this check. Any other value must be strictly positive, or an
        // IllegalArgumentException is thrown.
        require(resolutionMeters == null || resolutionMeters > 0.0) {
            "Die Rasterauflösung muss positiv sein."
        }
        require(bandCount in 1..4) {
            "Unterstützt werden Bildraster mit einem bis vier Kanälen."
        }
        require(bitsPerSample > 0) { "Die Farbtiefe muss positiv sein." }
    }
}
