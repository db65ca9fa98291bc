package de.zalrarix.gis.raster

/**
 * A position relative to a display box: (0, 0) its min corner, (1, 1) its max corner.
 */
data class RelativePosition(val x: Double, val y: Double)
