/*
 * Pairs a raster image window with a Long key.
 */
package de.valvilor.maptools.converter.core.raster

internal data class ThreadRasterImageWindow(
    val key: Long,
    val window: RasterImageWindow,
)
