/*
 * Holds one decoded window: its grid cell range, its pixel raster and the color model used to turn
 * pixel values into ARGB.
 */
package de.valvilor.maptools.converter.core.raster

import java.awt.image.ColorModel
import java.awt.image.Raster

import org.apache.sis.coverage.grid.GridExtent

internal data class RasterImageWindow(
    val extent: GridExtent,
    val raster: Raster,
    val colorModel: ColorModel,
)
