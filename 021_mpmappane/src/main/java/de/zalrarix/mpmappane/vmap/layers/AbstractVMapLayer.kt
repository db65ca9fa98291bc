/*
 * Gives map layers shared visibility and opacity state whose setters request a redraw through the
 * optional callback only when the value actually changes. It also keeps the latest map state
 * passed to mapStateChanged, for subclasses to read. The projection and viewport factories come
 * from the shared GIS object.
 */
package de.zalrarix.mpmappane.vmap.layers

import de.zalrarix.gis.GIS
import de.zalrarix.gis.proj.ProjectionFactory
import de.zalrarix.gis.raster.ViewportFactory
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.vmap.VMapLayer
import kotlin.math.max
import kotlin.math.min

/**
 * This implements some of the VMapLayer initialization issues and common functionality.
 */
abstract class AbstractVMapLayer(
    override val id: String
) : VMapLayer {
    override var visible : Boolean = true
        set(value) {
            // Skipping equal values means that reassigning the current value never triggers a
            // redraw.
            if (field != value) {
                field = value
                onRedrawRequested?.invoke()
            }
        }
    override var opacity : Float = 1.0f
        set(value) {
            if (field != value) {
                field = value
                onRedrawRequested?.invoke()
            }
        }
    protected val gis: GIS = GIS
    protected val pFact: ProjectionFactory = gis.projectionFactory
    protected val vFact: ViewportFactory = gis.viewportFactory
    protected var mapState : MapState = MapState.DEFAULT
    override var onRedrawRequested: (()->Unit)? = null
    override var eventHandler: VMapEventHandler? = null

    override fun changeOpacityBy(increment: Float) {
        // The result is clamped to 0..1, so 0.9 plus 0.3 becomes 1.0; if opacity is already 1.0,
        // nothing changes.
        val newOpacity = min(max(opacity+increment,0f),1f)
        if (opacity != newOpacity) {
            opacity = newOpacity
            onRedrawRequested?.invoke()
        }
    }

    override fun mapStateChanged(oldMapState: MapState, newMapState: MapState) {
        // Only records the new state; subclasses that override this should call super first so
        // mapState is current.
        mapState = newMapState
    }
}
