/*
 * Contract for a layer that a map pane tells about map-state changes and that asks the pane for
 * redraws through a callback.
 */
package de.zalrarix.mpmappane.vmap

import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.vmap.layers.VMapEventHandler

interface VMapLayer {

    val id: String

    var visible: Boolean

    var opacity: Float

    fun mapStateChanged(oldMapState: MapState, newMapState: MapState)

    var onRedrawRequested: (() -> Unit)?

    fun changeOpacityBy(increment: Float): Unit

    var eventHandler: VMapEventHandler?

}
