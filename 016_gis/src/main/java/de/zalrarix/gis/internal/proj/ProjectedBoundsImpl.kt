/*
 * Holds an axis-parallel box in a projection's plane as its min and max corners. Width and height
 * are derived by subtraction, and the reference point is built by the projection from the
 * lower-left corner.
 */
package de.zalrarix.gis.internal.proj

import de.zalrarix.gis.proj.ProjectedBounds
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.Projection

internal class ProjectedBoundsImpl(
    private val projection: Projection,
    private val minX: Double,
    private val minY: Double,
    private val maxX: Double,
    private val maxY: Double,
) : ProjectedBounds {
    override fun getMinX(): Double = minX

    override fun getMaxX(): Double = maxX

    override fun getMinY(): Double = minY

    override fun getMaxY(): Double = maxY

    override fun getWidth(): Double = maxX - minX

    override fun getHeight(): Double = maxY - minY

    /**
     * The projection is asked on every call instead of the corner being stored, so the result is
     * whatever coordinate type that projection creates.
     */
    override fun getRefPoint(): ProjectedCoordinate = projection.createProjectedCoordinate(minX, minY)

    override fun toString(): String = "ProjectedBounds [minX=$minX, minY=$minY, maxX=$maxX, maxY=$maxY]"
}
