package de.valvilor.maptools.converter.core.raster

import de.valvilor.maptools.converter.core.GeoBounds

/** An RGBA preview of a raster within geographic bounds. */
public data class RasterImagePreview(
    public val bounds: GeoBounds,
    public val width: Int,
    public val height: Int,
    public val rgbaPixels: ByteArray,
) {
    init {
        // Pixels must be exactly four bytes each, so 2×3 needs 24 bytes.
        require(width > 0 && height > 0 && rgbaPixels.size == width * height * 4)
    }
}
