/*
 * An axis-parallel pixel box stored as its min corner plus size; the max edges are derived from
 * these rather than stored.
 */
package de.zalrarix.gis.internal.raster

import de.zalrarix.gis.raster.RasterBounds

internal data class RasterBoundsImpl(
    private val minX: Double,
    private val minY: Double,
    private val width: Double,
    private val height: Double,
) : RasterBounds {
    override fun getMinX(): Double = minX

    override fun getMinY(): Double = minY

    /**
     * The sum, not a stored corner: minX 100 with width 800 gives 900.
     */
    override fun getMaxX(): Double = minX + width

    override fun getMaxY(): Double = minY + height

    override fun getWidth(): Double = width

    override fun getHeight(): Double = height
}
