package de.valvilor.maptools.converter.core.elevation

import java.awt.image.Raster

import org.apache.sis.coverage.grid.GridExtent

/**
 * Ein Rasterausschnitt zusammen mit seiner Gitterausdehnung.
 */
internal data class GeoTiffRasterWindow(
    val extent: GridExtent,
    val raster: Raster,
)
