/*
 * Moves projected coordinates to render space: it subtracts the offset, scales, and narrows the
 * result to Float.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.gis.proj.ProjectedCoordinate

class RenderTrafo(
    val renderOffset: ProjectedCoordinate,
    val renderScale: Double
) {
    fun transformX(x: Double): Float {
        // Example: an offset x of 100 and a scale of 0.5 map x 140 to 20f.
        return ((x - renderOffset.x) * renderScale).toFloat()
    }

    fun transformY(y: Double): Float {
        return ((y - renderOffset.y) * renderScale).toFloat()
    }
}
