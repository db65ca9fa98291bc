package de.valvilor.maptools.converter.core.raster

/** Rohausgabe einer Raster-Kachel samt Anzahl verarbeiteter und belegter Pixel. */
internal data class RasterTileResult(
    val index: Int,
    val processedPixels: Long,
    val populatedPixels: Long,
    val bytes: ByteArray,
)
