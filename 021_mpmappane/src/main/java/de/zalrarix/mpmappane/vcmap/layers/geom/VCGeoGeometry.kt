package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpmappane.core.layers.geom.GeoGeometry
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope

/**
 * A geometry drawn through a [VCDrawScope], after it was prepared for the current viewport.
 */
interface VCGeoGeometry : GeoGeometry {
    fun render(mapDrawScope: VCDrawScope, globalAlpha: Double)
}
