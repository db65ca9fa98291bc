/*
 * Stores one projected point; as a data class it compares and hashes by its x and y values.
 */
package de.zalrarix.gis.internal.proj

import de.zalrarix.gis.proj.ProjectedCoordinate

internal data class ProjectedCoordinateImpl(private val px: Double, private val py: Double) : ProjectedCoordinate {
    override fun getX(): Double = px

    override fun getY(): Double = py

    override fun toString(): String = "ProjectedCoordinate [x=$px, y=$py]"
}
