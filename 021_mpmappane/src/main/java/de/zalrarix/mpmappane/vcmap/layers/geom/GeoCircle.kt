/*
 * Draws a circle with a fixed ground radius around a geographic location as a display-space
 * circle. When the viewport or projection changes and a viewport is set, updateData caches the
 * display position and converts the radius from meters, through projected distance, into pixels.
 * render only draws these cached values, so before the first update it draws at 0,0 with radius 0.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.mpmappane.core.layers.geom.AbstractGeoMarker
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

class GeoCircle(location: GeoCoordinate, val radiusMeters: Double, shapeStyles: List<VCShapeStyle>) :
    AbstractGeoMarker(), VCGeoGeometry {
    val shapeStyles: List<VCShapeStyle>
    private var x = 0.0
    private var y = 0.0
    private var radius = 0.0

    init {
        this.shapeStyles = shapeStyles
        this.location = location
    }

    override fun onViewportAndProjectionChange() {
        super.onViewportAndProjectionChange()
        if (viewport != null) {
            updateData()
        }
    }

    override fun onViewportChange() {
        if (viewport != null) {
            updateData()
        }
    }

    private fun updateData() {
        val r = viewport!!.projection.toProjectedDistance(location!!, radiusMeters)
        val p = viewport!!.toDisplayCoordinate(worldLocation!!)
        x = p.x
        y = p.y
        // For example, a projected distance of 500 at 2 world meters per pixel gives a radius of
        // 250 pixels.
        radius = (r / viewport!!.worldMetersPerPixel)
    }

    override fun render(mapDrawScope: VCDrawScope, globalAlpha: Double) {
        mapDrawScope.drawCircle(x, y, radius, globalAlpha, shapeStyles)
    }
}
