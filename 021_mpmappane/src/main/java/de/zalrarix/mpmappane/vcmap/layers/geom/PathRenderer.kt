/*
 * Turns lists of projected points into one backend path in render units. Each part becomes its own
 * subpath, and closes when asked.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.mpmappane.core.layers.geom.GeoPathRenderer
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCPath

/**
 * Builds a [VCPath] in render units: projected points taken through [renderTrafo].
 */
class PathRenderer(
    val graphics: VCGraphics,
    val renderTrafo: RenderTrafo
) : GeoPathRenderer<VCPath?> {

    override fun render(parts: List<List<ProjectedCoordinate>>, closed: Boolean): VCPath? {
        val path = graphics.path()
        for (part in parts) {
            part.forEachIndexed { index, point ->
                val x = renderTrafo.transformX(point.x).toDouble()
                val y = renderTrafo.transformY(point.y).toDouble()
                // The first point of each part starts a new subpath, so separate parts are never
                // joined by a line.
                if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // An empty part adds nothing, so there is nothing to close.
            if (closed && part.isNotEmpty()) path.close()
        }
        return path
    }
}
