/*
 * Groups a raster with its grid extent and a math transform into that grid.
 */
package de.valvilor.maptools.converter.core.elevation

import java.awt.image.Raster

import org.apache.sis.coverage.grid.GridExtent
import org.opengis.referencing.operation.MathTransform

internal data class GeoTiffPreviewRaster(
    val extent: GridExtent,
    val sourceToGrid: MathTransform,
    val raster: Raster,
)
