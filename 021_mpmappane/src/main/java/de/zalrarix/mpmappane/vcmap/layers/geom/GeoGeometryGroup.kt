/*
 * Treats several VCGeoGeometry objects as one, forwarding prepare and render to each in list
 * order; an empty list does nothing.
 */
package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.gis.raster.Viewport
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope

class GeoGeometryGroup(geometries: List<VCGeoGeometry>) : VCGeoGeometry {
    val geometries: List<VCGeoGeometry> = geometries

    override fun prepare(viewport: Viewport?) {
        geometries.forEach { g -> g.prepare(viewport) }
    }

    override fun render(mapDrawScope: VCDrawScope, globalAlpha: Double) {
        geometries.forEach { g -> g.render(mapDrawScope, globalAlpha) }
    }
}
