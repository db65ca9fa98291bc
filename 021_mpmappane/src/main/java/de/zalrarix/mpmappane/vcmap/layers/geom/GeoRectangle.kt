/*
 * Draws an axis-aligned screen rectangle centred on a geographic location, with half-sizes given
 * in meters. Each viewport or projection change converts those meters to projected units at the
 * location. It then projects two opposite corners to display space and caches the rectangle, which
 * render draws without further math.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.mpmappane.core.layers.geom.AbstractGeoMarker
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import kotlin.math.abs

class GeoRectangle(
    location: GeoCoordinate,
    val radiusXMeters: Double,
    val radiusYMeters: Double,
    val shapeStyles: List<VCShapeStyle>
) : AbstractGeoMarker(), VCGeoGeometry {

    /**
     * Cached display rectangle from updateData; all four stay 0.0 until a viewport is attached.
     */
    private var x = 0.0
    private var y = 0.0
    private var width = 0.0
    private var height = 0.0

    init {
        this.location = location
    }

    override fun onViewportAndProjectionChange() {
        super.onViewportAndProjectionChange()
        viewport?.let {
            updateData()
        }
    }

    override fun onViewportChange() {
        viewport?.let {
            updateData()
        }
    }

    private fun updateData() {
        val viewport = viewport!!
        val projection = viewport.projection
        val location = location!!
        // The distances are converted at this location, so the same meters can give different
        // projected sizes elsewhere on the map.
        val dx = projection.toProjectedDistance(location, radiusXMeters)
        val dy = projection.toProjectedDistance(location, radiusYMeters)
        val worldLocation = worldLocation!!
        val min = projection.createProjectedCoordinate(worldLocation.x - dx, worldLocation.y - dy)
        val max = projection.createProjectedCoordinate(worldLocation.x + dx, worldLocation.y + dy)
        val minDisplay = viewport.toDisplayCoordinate(min)
        val maxDisplay = viewport.toDisplayCoordinate(max)
        // minOf and abs allow for a display axis that runs opposite to the projected axis.
        // Example: minDisplay.y 300 and maxDisplay.y 200 give y 200 and height 100.
        x = minOf(minDisplay.x, maxDisplay.x)
        y = minOf(minDisplay.y, maxDisplay.y)
        width = abs(minDisplay.x - maxDisplay.x)
        height = abs(minDisplay.y - maxDisplay.y)
    }

    override fun render(mapDrawScope: VCDrawScope, globalAlpha: Double) {
        // No viewport rotation is applied, so the rectangle stays axis-aligned on screen.
        mapDrawScope.drawRect(x, y, width, height, globalAlpha, shapeStyles)
    }
}
