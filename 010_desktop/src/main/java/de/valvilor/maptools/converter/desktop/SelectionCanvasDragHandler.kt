/*
 * Turns drag gestures on the map canvas into either a viewport pan or edits to a list of selection
 * shapes. All gesture state lives in Compose state holders that the caller passes in, so the
 * handler keeps nothing of its own and its callbacks run in a fixed order: one start, any number
 * of drag events, then either end or cancel. onDragStart saves a copy of the areas and picks a
 * drag mode. Each onDrag rebuilds the edited shape from the drag start point and writes it into
 * the list. onDragEnd reports the saved and final lists as one before/after pair, while
 * onDragCancel restores the saved list; both then reset every gesture field.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

import de.valvilor.maptools.converter.core.CircleSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.MapSelectionShape
import de.valvilor.maptools.converter.core.NormalizedMapArea
import de.valvilor.maptools.converter.core.PolygonSelection
import de.valvilor.maptools.converter.core.RectangleSelection

/**
 * The state holders double as the link between callbacks: dragAreaIndex uses -1 for "no target",
 * and selectionDragMode stays null when a drag should not edit anything.
 */
internal class SelectionCanvasDragHandler(
    private val interactionMode: MapInteractionMode,
    private val onActiveAreaChange: (Int) -> Unit,
    private val mapProjection: MapCanvasProjection,
    private val onAreasChange: (List<MapSelectionShape>) -> Unit,
    private val middlePanActive: MutableState<Boolean>,
    private val dragStart: MutableState<Offset?>,
    private val dragPansMap: MutableState<Boolean>,
    private val panPreviewOffset: MutableState<Offset>,
    private val areaAddedDuringDrag: MutableState<Boolean>,
    private val currentAreas: State<List<MapSelectionShape>>,
    private val areasBeforeDrag: MutableState<List<MapSelectionShape>?>,
    private val areasDuringDrag: MutableState<List<MapSelectionShape>?>,
    private val canvasSize: MutableState<IntSize>,
    private val currentViewport: State<MapViewport>,
    private val sourceBounds: GeoBounds,
    private val dragAreaIndex: MutableIntState,
    private val currentActiveIndex: State<Int>,
    private val dragOriginArea: MutableState<MapSelectionShape?>,
    private val selectionDragMode: MutableState<SelectionDragMode?>,
    private val onAreaAdded: () -> Unit,
    private val onViewportChange: (MapViewport) -> Unit,
    private val onSelectionCommitted: (
        before: List<MapSelectionShape>,
        after: List<MapSelectionShape>,
    ) -> Unit,
    private val currentSelection: State<MapSelectionShape>,
) : PointerInputEventHandler {

    /**
     * detectDragGestures calls onDragStart only after the pointer has moved past touch slop, so
     * the start point is the first point of a real drag rather than a simple click.
     */
    override suspend operator fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { point ->
                if (middlePanActive.value) return@detectDragGestures
                dragStart.value = point
                dragPansMap.value = interactionMode == MapInteractionMode.PAN
                panPreviewOffset.value = Offset.Zero
                areaAddedDuringDrag.value = false
                areasBeforeDrag.value = currentAreas.value
                areasDuringDrag.value = currentAreas.value
                if (dragPansMap.value) return@detectDragGestures

                val width   = canvasSize.value.width.coerceAtLeast(1).toFloat()
                val height  = canvasSize.value.height.coerceAtLeast(1).toFloat()

                when (interactionMode) {
                    // PAN never gets here because of the early return above; this branch only
                    // makes the when exhaustive.
                    MapInteractionMode.PAN -> Unit
                    MapInteractionMode.ADD_RECTANGLE -> {
                        // Width and height are kept at least 1, so a canvas of size 0 still gives
                        // a usable transform. The press point is mapped to normalized map
                        // coordinates using the viewport as it is at this moment.
                        val world = MapCanvasTransform(
                            mapProjection,
                            currentViewport.value,
                            width,
                            height,
                        ).screenToNormalized(point)
                        // Starts as a zero-size rectangle at the press point; onDrag replaces it
                        // as the pointer moves.
                        val newArea: MapSelectionShape = RectangleSelection(
                            NormalizedMapArea.fromDrag(
                                startX = world.x,
                                startY = world.y,
                                endX = world.x,
                                endY = world.y,
                            )
                        )
                        selectionDragMode.value = SelectionDragMode.NewRectangle
                        // The new shape is appended, so its index is the old list size; with 3
                        // areas it lands at index 3.
                        dragAreaIndex.intValue = currentAreas.value.size
                        areaAddedDuringDrag.value = true
                        val updatedAreas = currentAreas.value + newArea
                        areasDuringDrag.value = updatedAreas
                        onAreasChange(updatedAreas)
                        onActiveAreaChange(currentAreas.value.size)
                    }

                    MapInteractionMode.ADD_CIRCLE -> {
                        val world = MapCanvasTransform(
                            mapProjection,
                            currentViewport.value,
                            width,
                            height,
                        ).screenToNormalized(point)
                        // Starts with a 0.01 km radius; the first onDrag sets the real radius from
                        // the distance between center and pointer.
                        val newArea: MapSelectionShape = CircleSelection(
                            centerX = world.x,
                            centerY = world.y,
                            radiusKilometers = 0.01,
                        )
                        selectionDragMode.value = SelectionDragMode.NewCircle
                        dragAreaIndex.intValue = currentAreas.value.size
                        areaAddedDuringDrag.value = true
                        val updatedAreas = currentAreas.value + newArea
                        areasDuringDrag.value = updatedAreas
                        onAreasChange(updatedAreas)
                        onActiveAreaChange(currentAreas.value.size)
                    }

                    // areaHitAt returns the hit area's index first and an optional resize corner
                    // third. A press on a corner resizes the shape and a press elsewhere on it
                    // moves it.
                    MapInteractionMode.EDIT -> {
                        val hit = areaHitAt(
                            mapProjection = mapProjection,
                            sourceBounds = sourceBounds,
                            viewport = currentViewport.value,
                            canvasSize = canvasSize.value,
                            areas = currentAreas.value,
                            screenPoint = point,
                        )
                        // A miss leaves selectionDragMode null, so onDrag consumes events without
                        // changing any area.
                        if (hit != null) {
                            dragAreaIndex.intValue = hit.first
                            // The hit area always becomes active, but moving or resizing starts
                            // only when its index already equals currentActiveIndex at this point.
                            // Otherwise the drag only selects it.
                            onActiveAreaChange(hit.first)
                            // Record origin so move/resize uses world-space deltas from here
                            if (hit.first == currentActiveIndex.value) {
                                dragOriginArea.value = currentAreas.value[hit.first]
                                selectionDragMode.value = hit.third
                                    ?.let { SelectionDragMode.Resize(it) }
                                    ?: SelectionDragMode.Move
                            }
                        }
                    }
                }
            },
            onDragEnd = {
                if (dragPansMap.value) {
                    // The pan offset builds up in screen pixels during the drag and is applied to
                    // the viewport only here, once per gesture.
                    commitPanPreview(mapProjection, onViewportChange, panPreviewOffset, canvasSize, currentViewport)
                }
                val completedAreaAddition = areaAddedDuringDrag.value
                areasBeforeDrag.value?.let { before ->
                    val after = areasDuringDrag.value ?: currentAreas.value
                    // The pair is sent even when nothing changed, for example after a pan. The
                    // areasBeforeDrag.value?.let check skips it when onDragStart returned early
                    // for a middle-button pan, since the saved copy is not set then.
                    // completedAreaAddition is read before the reset below, so onAreaAdded runs
                    // only after all gesture state is cleared.
                    onSelectionCommitted(before, after)
                }
                dragStart.value           = null
                dragPansMap.value = false
                selectionDragMode.value   = null
                dragOriginArea.value      = null
                dragAreaIndex.intValue    = -1
                areaAddedDuringDrag.value = false
                areasBeforeDrag.value = null
                areasDuringDrag.value = null
                if (completedAreaAddition) onAreaAdded()
            },
            onDragCancel = {
                panPreviewOffset.value = Offset.Zero
                areasBeforeDrag.value?.let(onAreasChange)
                dragStart.value           = null
                dragPansMap.value = false
                selectionDragMode.value   = null
                dragOriginArea.value      = null
                dragAreaIndex.intValue    = -1
                areaAddedDuringDrag.value = false
                areasBeforeDrag.value = null
                areasDuringDrag.value = null
            },
            onDrag = { change, dragAmount ->
                if (middlePanActive.value) {
                    // While a middle-button pan is active, events are consumed so this drag does
                    // not also edit shapes.
                    change.consume()
                    return@detectDragGestures
                }
                val start = dragStart.value ?: return@detectDragGestures
                val width   = canvasSize.value.width.coerceAtLeast(1).toFloat()
                val height  = canvasSize.value.height.coerceAtLeast(1).toFloat()
                if (dragPansMap.value) {
                    // Only the preview offset changes here; the viewport stays as it was until
                    // onDragEnd.
                    panPreviewOffset.value += dragAmount
                } else {
                    // A null mode means an EDIT press that missed or hit an area that was not
                    // active. The event is consumed and ignored.
                    val mode = selectionDragMode.value ?: run {
                        change.consume()
                        return@detectDragGestures
                    }
                    val transform = MapCanvasTransform(
                        mapProjection,
                        currentViewport.value,
                        width,
                        height,
                    )
                    // Clamped points keep new and moved shapes inside the source bounds. The
                    // unclipped versions below are used only for circle resizing, so a radius can
                    // follow the pointer past the map edge.
                    val startWorld = transform.screenToNormalized(start)
                    val startWorldUnclipped = transform.screenToNormalized(start, clampToSource = false)
                    val current = transform.screenToNormalized(change.position)
                    val currentWorldUnclipped = transform.screenToNormalized(change.position, clampToSource = false)
                    // New shapes have no saved origin, so the current selection is used instead.
                    // Only Move and Resize read origin.
                    val origin = dragOriginArea.value ?: currentSelection.value

                    val updated: MapSelectionShape = when (mode) {
                        // Every event rebuilds the shape from the fixed start point instead of
                        // adding up dragAmount, so small errors cannot build up over a long drag.
                        SelectionDragMode.NewRectangle -> RectangleSelection(
                            NormalizedMapArea.fromDrag(
                                startX = startWorld.x,
                                startY = startWorld.y,
                                endX = current.x,
                                endY = current.y,
                            ),
                        )

                        // The center stays at the press point; the radius is the distance in
                        // kilometers that sourceBounds computes between start and pointer.
                        SelectionDragMode.NewCircle -> CircleSelection(
                            centerX = startWorld.x,
                            centerY = startWorld.y,
                            radiusKilometers = sourceBounds.radiusBetween(startWorld, current),
                        )

                        // The delta is always measured from the drag start and applied to the
                        // saved origin, not to the last frame. With start x 0.20 and pointer x
                        // 0.25, the original shape moves by +0.05, whatever the intermediate
                        // events were.
                        SelectionDragMode.Move -> {
                            // Throws if neither a saved origin nor a current selection exists.
                            val base = requireNotNull(origin)
                            when (base) {
                                is RectangleSelection -> base.copy(
                                    area = base.area.translated(
                                        deltaX = current.x - startWorld.x,
                                        deltaY = current.y - startWorld.y,
                                    ),
                                )

                                is CircleSelection -> base.translated(
                                    deltaX = current.x - startWorld.x,
                                    deltaY = current.y - startWorld.y,
                                )

                                // Imported outlines keep their place.
                                is PolygonSelection -> base
                            }
                        }

                        is SelectionDragMode.Resize -> when (val base = requireNotNull(origin)) {
                            is RectangleSelection -> base.copy(
                                area = base.area.resizedFromCorner(
                                    corner = mode.corner,
                                    x = current.x,
                                    y = current.y,
                                ),
                            )

                            is CircleSelection -> base.copy(
                                radiusKilometers = sourceBounds.resizedCircleRadius(
                                    selection = base,
                                    start = startWorldUnclipped,
                                    current = currentWorldUnclipped,
                                ),
                            )

                            is PolygonSelection -> base
                        }
                    }

                    // dragAreaIndex is -1 when onDragStart set no target, and then the active
                    // index is used. An index of 2 targets area 2 whatever the active index is.
                    val targetIndex = (dragAreaIndex.intValue.takeIf { it >= 0 }
                        ?: currentActiveIndex.value)
                    // An index inside the list replaces that area in a copy of the list. An index
                    // equal to the size appends the shape. Any other index drops the update, and
                    // the event is still consumed.
                    if (targetIndex in currentAreas.value.indices) {
                        val updatedList = currentAreas.value.toMutableList().also { it[targetIndex] = updated }
                        areasDuringDrag.value = updatedList
                        onAreasChange(updatedList)
                    } else if (targetIndex == currentAreas.value.size) {
                        // This covers a new shape whose list entry is missing when the drag event
                        // arrives, so the shape is added instead of lost.
                        val updatedList = currentAreas.value + updated
                        areasDuringDrag.value = updatedList
                        onAreasChange(updatedList)
                    }
                }
                change.consume()
            },
        )
    }

}
