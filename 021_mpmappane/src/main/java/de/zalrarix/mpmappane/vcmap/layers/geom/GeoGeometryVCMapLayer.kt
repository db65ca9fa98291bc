package de.zalrarix.mpmappane.vcmap.layers.geom

import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcmap.map.VCMapLayer
import de.zalrarix.mpmappane.vmap.layers.geom.GeoGeometryVMapLayer

/**
 * The geometry layer of a VCMapPane: draws its [VCGeoGeometry] objects in the order they were
 * added, at the layer's opacity.
 */
open class GeoGeometryVCMapLayer(id: String, override val graphics: VCGraphics) : GeoGeometryVMapLayer(id), VCMapLayer {

    fun add(geometry: VCGeoGeometry) = addGeoGeometry(geometry)

    fun remove(geometry: VCGeoGeometry) = removeGeoGeometry(geometry)

    fun set(vararg geometries: VCGeoGeometry) = setGeoGeometries(*geometries)

    fun clear() = removeGeoGeometries()

    override fun render(mapDrawScope: VCDrawScope) {
        geoGeometries.forEach { (it as VCGeoGeometry).render(mapDrawScope, opacity.toDouble()) }
    }
}
