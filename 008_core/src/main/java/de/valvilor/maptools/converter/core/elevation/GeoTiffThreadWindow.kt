/*
 * Pairs a GeoTiffRasterWindow with a Long key and holds no logic of its own.
 */
package de.valvilor.maptools.converter.core.elevation

internal data class GeoTiffThreadWindow(
    val key: Long,
    val window: GeoTiffRasterWindow,
)
