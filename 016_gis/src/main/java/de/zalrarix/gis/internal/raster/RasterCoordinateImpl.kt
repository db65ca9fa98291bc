/*
 * An immutable pixel point with value equality from the data class; toString names both
 * coordinates for debugging.
 */
package de.zalrarix.gis.internal.raster

import de.zalrarix.gis.raster.RasterCoordinate

internal data class RasterCoordinateImpl(private val rx: Double, private val ry: Double) : RasterCoordinate {
    override fun getX(): Double = rx

    override fun getY(): Double = ry

    override fun toString(): String = "RasterCoordinate [x=$rx, y=$ry]"
}
