/*
 * Map pane that starts with the given location at the given scale and draws its visible layers
 * onto a VCDrawScope.
 */
package de.zalrarix.mpmappane.vcmap.map

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vmap.MapContentState
import de.zalrarix.mpmappane.vmap.VMapPane

class VCMapPane(location: GeoCoordinate, scale: Double) : VMapPane() {

    init {
        setBothRefPoints(mapState.value.viewport.projection.toProjectedCoordinate(location))
        setScale(scale)
    }

    fun renderCanvas(
        mapDrawScope: VCDrawScope,
        mapState: MapState,
        mapContentState: MapContentState,
        densityDpi: Double,
        width: Double,
        height: Double
    ) {
        // DPI and size are applied first, so every layer has been passed the current state through
        // mapStateChanged before it renders.
        setDPI(densityDpi)
        updateDisplayBounds(width, height)

        // Each visible layer is cast to VCMapLayer; any other layer type throws ClassCastException
        // here.
        mapContentState.layers.values.forEach { layer ->
            if (layer.visible) {
                (layer as VCMapLayer).render(mapDrawScope)
            }
        }
    }

}
