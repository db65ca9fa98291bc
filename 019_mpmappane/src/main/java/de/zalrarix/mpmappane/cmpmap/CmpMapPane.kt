/*
 * Draws a VCMapPane on a Compose canvas and sends touch, mouse and scroll input to the pane's
 * content layers first. If no layer takes an input, it goes to the pane's own translation, scale
 * and rotation. Each handler turns the pointer position into a CoordinateTriple through the
 * current viewport. It offers that triple to the layers' event handlers in reversed order and
 * stops at the first handler that returns true. Two gesture counters link a press, any transform
 * that follows it and the final release, so endMove fires once per moved gesture. A second
 * composable animates the map orientation down to zero.
 */
package de.zalrarix.mpmappane.cmpmap

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import de.zalrarix.gis.raster.RelativePosition
import de.zalrarix.gis.raster.Viewport
import de.zalrarix.mpmappane.cmpgraphics.CmpGraphics
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import de.zalrarix.mpmappane.vmap.layers.CoordinateTriple

/**
 * The gesture flags and the relative centre are passed as lambdas and called at each gesture event
 * rather than read once.
 */
@Composable
fun MapPane(
    graphics: CmpGraphics,
    mapPane: VCMapPane,
    densityDpi: Double,
    handleTransformGestures: () -> Boolean = { true },
    applyRotationGestures: () -> Boolean = { true },
    relativeCenterPosition: () -> RelativePosition = { RelativePosition(0.5, 0.5) },
    onControlsHiddenStateTrigger: () -> Unit = { },
    useDefaultTouchSlop: Boolean = true,
    onPointerMove: ((CoordinateTriple?) -> Unit)? = null
) {
    // Reading these delegated states during composition recomposes this function, and so redraws
    // the Canvas, whenever either flow emits. The pointer handlers read mapState.value directly,
    // because their pointerInput blocks are keyed on Unit and start only once.
    val mapPaneState by mapPane.mapState.collectAsState()
    val mapPaneContentState by mapPane.mapContentState.collectAsState()
    val textMeasurer = rememberTextMeasurer()

    // Incremented on every press the tap detector sees, so each touch sequence gets a new id,
    // which is passed to move and endMove.
    val currentGestureId = remember {
        mutableStateOf(0L)
    }
    // Holds the id of the press whose gesture last produced a transform event, or -1 when none is
    // pending. Because this starts at -1 and the press counter starts at 0, a release with no
    // transform before it never matches.
    val currentMovedGestureId = remember {
        mutableStateOf(-1L)
    }
    val originalViewConfiguration = LocalViewConfiguration.current
    // use a tiny touch slop unless the platform default is requested
    val localTouchSlop = with(LocalDensity.current) {
        if (useDefaultTouchSlop) {
            originalViewConfiguration.touchSlop
        } else {
            // For example, at a density of 2 pixels per dp this is 0.25 pixels, so transform
            // detection starts after almost any movement.
            0.125f.dp.toPx()
        }
    }
    // Rebuilt only when the slop changes. The timeouts are forwarded through getters to the
    // platform configuration, so touchSlop is the only value that differs.
    val localViewConfiguration =
        remember(localTouchSlop) {
            object : ViewConfiguration {
                override val doubleTapMinTimeMillis: Long
                    get() = originalViewConfiguration.doubleTapMinTimeMillis
                override val doubleTapTimeoutMillis: Long
                    get() = originalViewConfiguration.doubleTapTimeoutMillis
                override val longPressTimeoutMillis: Long
                    get() = originalViewConfiguration.longPressTimeoutMillis
                override val touchSlop: Float
                    get() = localTouchSlop
            }
        }

    // Providing the configuration here makes the gesture detectors inside this block use the
    // adjusted touch slop.
    CompositionLocalProvider(
        LocalViewConfiguration provides localViewConfiguration
    ) {
        val canvasModifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            .pointerInput(Unit) {
                // The tap, double-tap and long-press handlers each offer the triple to the layers
                // from last to first. Layers without an event handler are skipped via continue.
                detectTapGestures(
                    onPress = {
                        currentGestureId.value++
                    },
                    onDoubleTap = { offset ->
                        var isRun = false
                        val locationTriple = offset.toLocationTriple(mapPane.mapState.value.viewport)
                        for (layer in mapPane.mapContentState.value.layers.values.reversed()) {
                            // A layer that returns false keeps the loop going. If no layer handles
                            // the double tap, the controls-hidden callback runs instead.
                            isRun =
                                layer.eventHandler?.action(locationTriple) ?: continue
                            if (isRun) break
                        }
                        if (!isRun) onControlsHiddenStateTrigger()
                    },
                    onLongPress = { offset ->
                        val locationTriple = offset.toLocationTriple(mapPane.mapState.value.viewport)
                        for (layer in mapPane.mapContentState.value.layers.values.reversed()) {
                            // Long press calls metaSelect, the same action a secondary mouse
                            // button press triggers in the raw event loop below.
                            val isRun =
                                layer.eventHandler?.metaSelect(locationTriple) ?: continue
                            if (isRun) break
                        }
                    },
                    onTap = { offset ->
                        val locationTriple = offset.toLocationTriple(mapPane.mapState.value.viewport)
                        for (layer in mapPane.mapContentState.value.layers.values.reversed()) {
                            val isRun =
                                layer.eventHandler?.select(
                                    locationTriple
                                ) ?: continue
                            if (isRun) break
                        }
                    })
            }
            .pointerInput(Unit) {
                // For each transform event, every layer with a handler is offered the pan first
                // and then the zoom. The first handler that returns true consumes the whole event,
                // rotation included.
                detectTransformGestures { centroid, pan, zoom, rotation ->
                    val locationTriple = centroid.toLocationTriple(mapPane.mapState.value.viewport)
                    var isMoved = false
                    // Marks the current press as moved, so its final release will call endMove.
                    currentMovedGestureId.value = currentGestureId.value
                    // apply single gesture to content first
                    for (layer in mapPane.mapContentState.value.layers.values.reversed()) {
                        val eventHandler = layer.eventHandler ?: continue
                        isMoved = eventHandler.move(
                            location = locationTriple,
                            deltaX = pan.x.toDouble(),
                            deltaY = pan.y.toDouble(),
                            id = currentGestureId.value
                        )
                        if (isMoved) break
                        isMoved = eventHandler.scale(
                            location = locationTriple,
                            factor = zoom.toDouble()
                        )
                        if (isMoved) break
                    }
                    // apply to map if not moved
                    if (!isMoved && handleTransformGestures()) {
                        // Translation, scaling and rotation are applied in this order. Scaling and
                        // rotation pivot on the raster location of the gesture centroid. Then
                        // setBothRefPoints gets the relative centre, which defaults to (0.5, 0.5).
                        mapPane.setTranslationBy(pan.x.toDouble(), pan.y.toDouble())
                        mapPane.setScaleBy(zoom.toDouble(), locationTriple.rasterLocation)
                        if (applyRotationGestures()) {
                            mapPane.setRotationBy(rotation.toDouble(), locationTriple.rasterLocation)
                        }
                        mapPane.setBothRefPoints(relativeCenterPosition())
                    }
                }
            }
            .pointerInput(Unit) {
                // Handles what the detectors above do not: wheel scrolling, release after a move,
                // secondary-button presses and hover reporting. Position and scroll delta come
                // only from the first pointer change.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        val eventLocation = event.changes.first().position
                        val eventScrollDelta = event.changes.first().scrollDelta
                        if (event.type == PointerEventType.Scroll) {
                            val locationTriple = eventLocation.toLocationTriple(mapPane.mapState.value.viewport)

                            val zoomStep = 0.2
                            // A negative y delta zooms in by 1.2. Any other delta, zero included,
                            // zooms out by 1/1.2, about 0.833, so one step each way cancels out.
                            val zoom = if (eventScrollDelta.y < 0f) (1.0 + zoomStep) else 1 / (1.0 + zoomStep)
                            var isZoomed = false
                            for (layer in mapPane.mapContentState.value.layers.values.reversed()) {
                                val eventHandler = layer.eventHandler ?: continue
                                isZoomed = eventHandler.scale(
                                    location = locationTriple,
                                    factor = zoom
                                )
                                if (isZoomed) break
                            }

                            if (!isZoomed) {
                                // The two opposite translations cancel each other, so the only net
                                // change to the map is the scale about the pointer.
                                mapPane.setTranslationBy(0.000_000_000_001, 0.0)
                                mapPane.setTranslationBy(-0.000_000_000_001, 0.0)
                                mapPane.setScaleBy(zoom, locationTriple.rasterLocation)
                            }
                        }
                        else if (event.type == PointerEventType.Release) {
                            // Only a release that ends a press with a transform event calls
                            // endMove, and every pointer must be up. The moved id is reset before
                            // the layers are called, so later releases of the same press do
                            // nothing.
                            if (currentMovedGestureId.value == currentGestureId.value) {
                                val buttonsUnpressed = event.changes.all { !it.pressed }
                                if (buttonsUnpressed) {
                                    currentMovedGestureId.value = -1
                                    val locationTriple =
                                        eventLocation.toLocationTriple(mapPane.mapState.value.viewport)
                                    for (layer in mapPane.mapContentState.value.layers.values.reversed()) {
                                        val isEndMove = layer.eventHandler?.endMove(
                                            location = locationTriple,
                                            id = currentGestureId.value
                                        ) ?: continue
                                        if (isEndMove) break
                                    }
                                }
                            }
                        }
                        else if (event.type == PointerEventType.Press) {
                            // we only regard the secondary button
                            val secondaryPressed = event.buttons.isSecondaryPressed
                            if (secondaryPressed) {
                                val locationTriple = eventLocation.toLocationTriple(mapPane.mapState.value.viewport)
                                for (layer in mapPane.mapContentState.value.layers.values.reversed()) {
                                    val isSelect = layer.eventHandler?.metaSelect(locationTriple) ?: continue
                                    if (isSelect) break
                                }
                            }
                        }
                        else {
                            // report the hover location
                            when (event.type) {

                                PointerEventType.Move -> {
                                    val locationTriple =
                                        eventLocation.toLocationTriple(mapPane.mapState.value.viewport)
                                    onPointerMove?.invoke(locationTriple)
                                }

                                PointerEventType.Enter -> {
                                    val locationTriple =
                                        eventLocation.toLocationTriple(mapPane.mapState.value.viewport)
                                    onPointerMove?.invoke(locationTriple)
                                }

                                // Leaving the pane reports null instead of a location. Event types
                                // not listed in this when have no effect.
                                PointerEventType.Exit -> {
                                    onPointerMove?.invoke(null)
                                }
                            }
                        }

                    }
                }
            }

        Canvas(modifier = canvasModifier) {
            // The graphics wrapper is bound to this draw scope and to the remembered text
            // measurer. renderCanvas then receives the collected states, the density and the
            // canvas size in pixels.
            val cmpGfx = graphics.drawScope(this, textMeasurer)

            mapPane.renderCanvas(cmpGfx, mapPaneState, mapPaneContentState, densityDpi, size.width.toDouble(), size.height.toDouble())
        }
    }
}

/**
 * Sets the orientation during composition rather than from an effect. Reading angleFactor.value
 * below makes each animation frame recompose this call and push the new angle.
 */
@Composable fun UpdateMapPaneOrientation(
    mapPane: VCMapPane,
    initialMapOrientation: Double,
    isAnimating: Boolean,
    finishedListener: ((Float) -> Unit)?
) {
        // While animating, the factor goes from 1 toward 0, taking the orientation from
        // initialMapOrientation down to 0. For example, 90 with a factor of 0.5 gives 45.
        // The last value is applied when the animation ends too, since a listener that stops the
        // animation leaves no later composition to apply it.
        val angleFactor = animateFloatAsState(
            if (isAnimating) 0f else 1.0f,
            finishedListener = {
                if (isAnimating) mapPane.setMapOrientation(it * initialMapOrientation)
                finishedListener?.invoke(it)
            }
        )
        // With isAnimating false the target is 1 and this branch sets nothing. The factor returns
        // to 1, ready for the next animation, without changing the orientation.
        if (isAnimating) {
            val currentOrientation = angleFactor.value * initialMapOrientation
            mapPane.setMapOrientation(currentOrientation)
        }
}


/**
 * Builds all three coordinates from one raster coordinate made from the pixel offset, so the geo
 * and world positions refer to the same point under the given viewport.
 */
private fun Offset.toLocationTriple(viewport: Viewport): CoordinateTriple {
    val rasterLocation = viewport.createRasterCoordinate(x.toDouble(), y.toDouble())
    return CoordinateTriple(
        location = viewport.toGeoCoordinate(rasterLocation),
        projectedLocation = viewport.toWorldCoordinate(rasterLocation),
        rasterLocation = rasterLocation
    )
}
