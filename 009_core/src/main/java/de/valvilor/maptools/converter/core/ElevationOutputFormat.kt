/*
 * Lists elevation output formats with a display name, a file extension including its leading dot,
 * and whether the format is tiled.
 */
package de.valvilor.maptools.converter.core

/**
 * Ausgabeformate für Geländemodelle; [tiled] kennzeichnet kachelbasierte Formate.
 */
enum class ElevationOutputFormat(
    val displayName: String,
    val extension: String,
    val tiled: Boolean,
) {
    GEOTIFF("DEM GeoTIFF", ".tif", tiled = false),
    ESRI_ASCII_GRID("ESRI ASCII Grid", ".asc", tiled = false),
    SRTM_HGT("SRTM HGT", ".hgt", tiled = true),
    DTED("DTED", ".dt1", tiled = true),
}
