package de.valvilor.maptools.converter.core.elevation

/**
 * Pairs a raster window with its Long key; data-class equality compares both fields.
 */
private data class GeoTiffThreadWindow(
    val key: Long,
    val window: GeoTiffRasterWindow,
)
