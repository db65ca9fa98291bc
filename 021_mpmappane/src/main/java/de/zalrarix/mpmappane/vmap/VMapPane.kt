/*
 * Holds the map's view state and its layers as observable state flows, and sends every view change
 * through one update path. Each setter builds a new MapState from the current one and passes it to
 * updateMapState. That method applies the optional constraint, publishes the result and gives
 * every registered layer the old and new state. Layers are registered with a redraw callback that
 * raises a counter in the content state, so collectors of that flow learn when to repaint.
 * Subclasses call updateDisplayBounds once the size of the drawing surface is known.
 */
package de.zalrarix.mpmappane.vmap

import de.zalrarix.gis.GIS
import de.zalrarix.gis.GISContext
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.proj.ProjectionFactory
import de.zalrarix.gis.raster.RasterBounds
import de.zalrarix.gis.raster.RasterCoordinate
import de.zalrarix.gis.raster.RelativePosition
import de.zalrarix.gis.raster.ViewportFactory
import de.zalrarix.mpmappane.core.map.MapState

import kotlin.math.sqrt

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Zoom steps multiply or divide the scale by √2, so two zoomIn calls double it (1.4142 × 1.4142 ≈
 * 2).
 */
private val SQRT_TWO = sqrt(2.0)
private val ONE_OVER_SQRT_TWO = 1.0 / SQRT_TWO

abstract class VMapPane {

    // --- Constants & Factories --------------------------------------------------------------------------------------

    val gis: GISContext = GIS
    val pFact: ProjectionFactory = gis.projectionFactory
    val vFact: ViewportFactory = gis.viewportFactory


    // --- Configuration ----------------------------------------------------------------------------------------------

    var relativeDisplayBoundsResizing: Boolean = true

    /**
     * Optional hook that may replace each candidate state before it is published; if it returns
     * the instance that is already current, nothing is published and no layer is notified.
     */
    var mapStateConstraint: ((MapState) -> MapState)? = null


    // --- State ------------------------------------------------------------------------------------------------------

    private val _mapState = MutableStateFlow(MapState.DEFAULT)
    val mapState: StateFlow<MapState> = _mapState.asStateFlow()

    private val _mapContentState = MutableStateFlow(MapContentState())
    val mapContentState: StateFlow<MapContentState> = _mapContentState.asStateFlow()

    private val _mapPointerLocationState = MutableStateFlow<RasterCoordinate?>(null)
    val mapPointerLocationState: StateFlow<RasterCoordinate?> = _mapPointerLocationState.asStateFlow()


    // --- Rendering --------------------------------------------------------------------------------------------------

    protected fun onRedrawRequested() {
        // Raising the counter gives collectors a changed value to react to, even when the set of
        // layers is the same.
        _mapContentState.update { it.copy(redrawRequestCounter = it.redrawRequestCounter + 1) }
    }


    // --- Content Management -----------------------------------------------------------------------------------------

    fun addLayer(id: String, layer: VMapLayer) {
        // This callback is the layer's only link back to the pane; removeLayer clears it again.
        layer.onRedrawRequested = { onRedrawRequested() }
        // Replays the current state against DEFAULT, so a new layer is in step before collectors
        // can see it.
        layer.mapStateChanged(MapState.DEFAULT, mapState.value)
        // Map plus replaces any layer already stored under the same id.
        _mapContentState.update { it.copy(layers = it.layers + (id to layer)) }
    }

    fun getLayer(id: String): VMapLayer? {
        return mapContentState.value.layers[id]
    }

    fun removeLayer(id: String) {
        // Unknown ids are ignored.
        mapContentState.value.layers[id]?.let { layer ->
            _mapContentState.update { it.copy(layers = it.layers - id) }
            // Detaching after removal keeps the layer from raising the redraw counter of a pane it
            // no longer belongs to.
            layer.onRedrawRequested = null
        }
    }

    fun disposeLayers() {
        // Iterates the map read once here; removeLayer stores a new map instead of changing this
        // one, so the loop still visits every original id.
        mapContentState.value.layers.forEach {
            removeLayer(it.key)
        }
    }

    // --- Projection -------------------------------------------------------------------------------------------------

    fun setProjection(projection: Projection) {
        updateMapState(mapState.value.withProjection(projection))
    }


    // --- Viewport ---------------------------------------------------------------------------------------------------

    fun setDisplayBounds(displayBounds: RasterBounds) {
        updateMapState(mapState.value.withDisplayBounds(displayBounds))
    }

    fun setDPI(dpi: Double) {
        updateMapState(mapState.value.withDPI(dpi))
    }

    fun setWorldRefPoint(projectedWorldRefPoint: ProjectedCoordinate) {
        updateMapState(mapState.value.withWorldRefPoint(projectedWorldRefPoint))
    }

    fun setDisplayRefPoint(absoluteDisplayRefPoint: RasterCoordinate) {
        updateMapState(mapState.value.withDisplayRefPoint(absoluteDisplayRefPoint))
    }

    fun setDisplayRefPoint(relativeDisplayRefPoint: RelativePosition) {
        updateMapState(mapState.value.withRasterDisplayRefPoint(relativeDisplayRefPoint))
    }

    fun setUseRelativeDisplayRefPoint(useRelativeDisplayRefPoint: Boolean) {
        updateMapState(mapState.value.withUseRelativeDisplayRefPoint(useRelativeDisplayRefPoint))
    }

    fun setBothRefPoints(relativeDisplayRefPoint: RelativePosition) {
        updateMapState(mapState.value.withBothRefPoints(relativeDisplayRefPoint))
    }

    fun setBothRefPoints(displayRefPoint: RasterCoordinate) {
        updateMapState(mapState.value.withBothRefPoints(displayRefPoint))
    }

    fun setBothRefPoints(worldRefPoint: ProjectedCoordinate) {
        updateMapState(mapState.value.withBothRefPoints(worldRefPoint))
    }

    fun setScale(scale: Double) {
        updateMapState(mapState.value.withScale(scale))
    }

    fun setMapOrientationNorthUp(mapOrientationNorthUp: Boolean) {
        updateMapState(mapState.value.withMapOrientationNorthUp(mapOrientationNorthUp))
    }

    fun setMapOrientation(mapOrientation: Double) {
        updateMapState(mapState.value.withMapOrientation(mapOrientation))
    }

    fun setTranslationBy(deltaX: Double, deltaY: Double, pivot: RasterCoordinate) {
        updateMapState(mapState.value.withTranslationBy(deltaX, deltaY, pivot))
    }

    fun setTranslationBy(deltaX: Double, deltaY: Double) {
        updateMapState(mapState.value.withTranslationBy(deltaX, deltaY))
    }

    fun setScaleBy(factor: Double) {
        updateMapState(mapState.value.withScaleBy(factor))
    }

    fun setScaleBy(factor: Double, pivot: RasterCoordinate) {
        updateMapState(mapState.value.withScaleBy(factor, pivot))
    }

    fun setRotationBy(deltaDeg: Double) {
        updateMapState(mapState.value.withRotationBy(deltaDeg))
    }

    fun setRotationBy(deltaDeg: Double, pivot: RasterCoordinate) {
        updateMapState(mapState.value.withRotationBy(deltaDeg, pivot))
    }

    fun zoomIn() {
        setScaleBy(SQRT_TWO)
    }

    fun zoomOut() {
        setScaleBy(ONE_OVER_SQRT_TWO)
    }


    // --- Utilities --------------------------------------------------------------------------------------------------

    protected fun updateDisplayBounds(width: Double, height: Double) {
        // Exact comparison, so nothing happens unless the width or height differs from the current
        // bounds.
        if ((mapState.value.viewport.displayBounds.width != width) || (mapState.value.viewport.displayBounds.height != height)) {
            if (relativeDisplayBoundsResizing) {
                // In relative mode there are three steps. First, both reference points are tied to
                // the centre of the old bounds. Next, the bounds change. Last, the display
                // reference point moves to the new centre. Going from 800×600 to 1000×600 moves it
                // from (400,300) to (500,300). Each step notifies the layers separately.
                setBothRefPoints(MapState.RELATIVE_CENTER_POINT)
                setDisplayBounds(gis.viewportFactory.createRasterBounds(
                    0.0,
                    0.0,
                    width,
                    height
                ))
                setDisplayRefPoint(MapState.RELATIVE_CENTER_POINT)
            } else {
                // Only the bounds change; the reference points keep their current values.
                setDisplayBounds(gis.viewportFactory.createRasterBounds(
                    0.0,
                    0.0,
                    width,
                    height
                ))
            }
        }
    }

    protected fun updateMapState(newMapState: MapState) {
        // With no constraint the candidate is used unchanged.
        val constrained = mapStateConstraint?.invoke(newMapState) ?: newMapState
        // This is an identity check, not equality: a new but equal state is still published and
        // still sent to the layers.
        if (mapState.value !== constrained) {
            val oldMapState = mapState.value
            _mapState.value = constrained
            // Layers are notified after publishing, so a layer that reads mapState inside
            // mapStateChanged already sees the new value.
            mapContentState.value.layers.values.forEach {
                it.mapStateChanged(oldMapState, constrained)
            }
        }
    }

}
