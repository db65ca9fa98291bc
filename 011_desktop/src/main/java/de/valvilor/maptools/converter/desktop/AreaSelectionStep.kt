/*
 * Lets the user mark the areas to convert on a zoomable preview of the inputs. The area list
 * belongs to the caller: every change goes out through onAreasChange, and replaceAreas also
 * records the before and after lists in an undo history kept here. The drag handler gets a
 * callback that records into the same history. View state such as mode, viewport, layers, overlay
 * and search results lives in remembered state. The drag handler shares mutable holders with the
 * canvas, so pointer code running outside composition reads the current areas and viewport. The
 * canvas draws the preview, the reference overlay, search markers and selections in that order,
 * and the side panel edits the active area numerically.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.valvilor.maptools.converter.core.CircleSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.MapSelectionShape
import de.valvilor.maptools.converter.core.NormalizedMapArea
import de.valvilor.maptools.converter.core.PolygonSelection
import de.valvilor.maptools.converter.core.RectangleSelection
import de.valvilor.maptools.converter.core.preview.PreviewLabel
import java.awt.image.BufferedImage
import java.io.File

/**
 * The map step: a preview of the inputs on which rectangles and circles are drawn, moved and
 * resized, with numeric bounds and radius, undo, label search, layer toggles, reference overlays,
 * a size estimate and on-demand detail.
 */
@Composable
internal fun AreaSelectionStep(
    inputFiles: List<InputFileInfo>,
    combinedBounds: GeoBounds,
    previewState: PreviewUiState,
    selectedAreas: List<MapSelectionShape>,
    onAreasChange: (List<MapSelectionShape>) -> Unit,
    onChooseReferenceFile: () -> File?,
    detailStatus: String?,
    detailSources: List<PreviewDetailSource>,
    onDetailBoundsChange: (GeoBounds, Float) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    val strings = LocalAppStrings.current
    val measurements = LocalMeasurements.current
    // Rebuilt only when the source bounds change, as are the viewport and the history below. All
    // three start over for a new source.
    val projection = remember(combinedBounds) { MapCanvasProjection(combinedBounds) }
    // Drawing starts in rectangle mode. Adding an area switches to EDIT through onAreaAdded.
    var interactionMode by remember { mutableStateOf(MapInteractionMode.ADD_RECTANGLE) }
    var viewport by remember(combinedBounds) { mutableStateOf(MapViewport.Full) }
    // Set from the initial list only, because remember has no key. With no areas this is -1, so no
    // area is active.
    var activeIndex by remember { mutableIntStateOf(selectedAreas.lastIndex) }
    var history by remember(combinedBounds) { mutableStateOf(AreaSelectionHistory()) }
    var layers by remember { mutableStateOf(PreviewLayerVisibility()) }
    var overlay by remember { mutableStateOf<ReferenceSelectionOverlay?>(null) }
    var overlayError by remember { mutableStateOf<String?>(null) }
    // The whole state holder, not its text, is later passed to findAreaSearchLabels.
    var searchQuery = remember { mutableStateOf("") }
    var searchResults by remember { mutableStateOf(emptyList<PreviewLabel>()) }
    val westText = remember { mutableStateOf("") }
    val southText = remember { mutableStateOf("") }
    val eastText = remember { mutableStateOf("") }
    val northText = remember { mutableStateOf("") }
    val boundsError = remember { mutableStateOf<String?>(null) }
    val radiusText = remember { mutableStateOf("") }
    val radiusError = remember { mutableStateOf<String?>(null) }

    // Drag state read by the drag handler and by the canvas while a drag is under way.
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    val middlePanActive = remember { mutableStateOf(false) }
    val dragStart = remember { mutableStateOf<Offset?>(null) }
    val dragPansMap = remember { mutableStateOf(false) }
    val panPreviewOffset = remember { mutableStateOf(Offset.Zero) }
    val areaAddedDuringDrag = remember { mutableStateOf(false) }
    val areasBeforeDrag = remember { mutableStateOf<List<MapSelectionShape>?>(null) }
    val areasDuringDrag = remember { mutableStateOf<List<MapSelectionShape>?>(null) }
    val dragAreaIndex = remember { mutableIntStateOf(-1) }
    val dragOriginArea = remember { mutableStateOf<MapSelectionShape?>(null) }
    val selectionDragMode = remember { mutableStateOf<SelectionDragMode?>(null) }
    // Pointer handlers are restarted only when the mode or bounds change, so they read these
    // holders to see the latest areas, viewport and active index.
    val currentAreas = rememberUpdatedState(selectedAreas)
    val currentViewport = rememberUpdatedState(viewport)
    val currentActiveIndex = rememberUpdatedState(activeIndex)
    // Null when activeIndex is -1 or past the end, for example after the caller shortens the list.
    val activeArea = selectedAreas.getOrNull(activeIndex)
    // When nothing is active, the handler is given the full-map rectangle as a fallback selection.
    val currentSelection = rememberUpdatedState(activeArea ?: RectangleSelection(NormalizedMapArea.Full))
    val textMeasurer = rememberTextMeasurer()
    // The elevation and raster previews become bitmaps once per preview, not on every redraw.
    val ready = previewState as? PreviewUiState.Ready
    // Keyed on the two preview rasters. Elevation comes first in the list, so a raster image is
    // drawn over it.
    val previewImages = remember(ready?.elevationPreview, ready?.rasterImagePreview) {
        listOfNotNull(
            ready?.elevationPreview?.let { raster ->
                previewImage(ElevationPreviewRenderer.rgbaPixels(raster), raster.width, raster.height, raster.bounds)
            },
            ready?.rasterImagePreview?.let { previewImage(it.rgbaPixels, it.width, it.height, it.bounds) },
        )
    }

    val commit = { before: List<MapSelectionShape>, after: List<MapSelectionShape> ->
        history = history.record(before, after)
    }
    // Records the current list as the before state, then hands the new list to the caller. Every
    // side-panel edit goes through here, so it can be undone.
    val replaceAreas = { after: List<MapSelectionShape> ->
        commit(selectedAreas, after)
        onAreasChange(after)
    }
    // A null step, meaning nothing to undo or redo, is ignored. Otherwise the restored list is
    // sent out and its last area becomes active.
    val applyHistoryStep = { step: HistoryStep? ->
        step?.let {
            history = it.history
            onAreasChange(it.targetState)
            activeIndex = it.targetState.lastIndex
        }
    }
    // Bounds and radius fields follow the active area.
    remember(activeArea) {
        // Keyed on activeArea, so the fields are refilled only when a different or changed area
        // becomes active. Text the user is typing survives ordinary recompositions. With no active
        // area, null bounds are passed and the radius text is left alone.
        initAreaDetailsBounds(activeArea?.toGeoRegion(combinedBounds)?.bounds, westText, southText, eastText, northText, boundsError)
        activeArea?.let { initAreaDetailsRadius(it, measurements, radiusText) }
        radiusError.value = null
        activeArea
    }
    // A viewport narrower than half the source asks for detail data of its visible part.
    val changeViewport = { next: MapViewport ->
        viewport = next
        if (next.width < 0.5f) {
            // Uses the last canvas size reported by onSizeChanged.
            val visible = MapCanvasTransform(projection, next, canvasSize.value.width.toFloat(), canvasSize.value.height.toFloat())
                .visibleNormalizedArea()
            // The second argument is the zoom factor. For example, a viewport width of 0.25 sends
            // the visible part of the bounds with zoom 4. A width of exactly 0.5 sends nothing,
            // because the check is strict.
            onDetailBoundsChange(combinedBounds.subset(visible), 1f / next.width)
        }
    }

    // Built anew on every composition. The pointer block only picks up a new instance when it
    // restarts on a mode or bounds change. The drag handler and the canvas share the holders
    // passed in, so the canvas can draw a drag in progress.
    val dragHandler = SelectionCanvasDragHandler(
        interactionMode = interactionMode,
        onActiveAreaChange = { activeIndex = it },
        mapProjection = projection,
        onAreasChange = onAreasChange,
        middlePanActive = middlePanActive,
        dragStart = dragStart,
        dragPansMap = dragPansMap,
        panPreviewOffset = panPreviewOffset,
        areaAddedDuringDrag = areaAddedDuringDrag,
        currentAreas = currentAreas,
        areasBeforeDrag = areasBeforeDrag,
        areasDuringDrag = areasDuringDrag,
        canvasSize = canvasSize,
        currentViewport = currentViewport,
        sourceBounds = combinedBounds,
        dragAreaIndex = dragAreaIndex,
        currentActiveIndex = currentActiveIndex,
        dragOriginArea = dragOriginArea,
        selectionDragMode = selectionDragMode,
        onAreaAdded = { interactionMode = MapInteractionMode.EDIT },
        onViewportChange = changeViewport,
        onSelectionCommitted = { before, after -> commit(before, after) },
        currentSelection = currentSelection,
    )

    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenTitle(strings["step.area"], strings["area.description"])
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // One chip for each mode. The label key is built from the lowercased name, so
                    // EDIT reads area.mode_edit.
                    MapInteractionMode.entries.forEach { mode ->
                        FilterChip(
                            selected = interactionMode == mode,
                            onClick = { interactionMode = mode },
                            label = { Text(strings["area.mode_${mode.name.lowercase()}"]) },
                        )
                    }
                    // The + and − buttons pass the reciprocal factors 0.5 and 2 with the same
                    // first two arguments. They go through changeViewport, so zooming in can also
                    // request detail.
                    TextButton(onClick = { changeViewport(viewport.zoomAt(0.5f, 0.5f, 0.5f)) }) { Text("+") }
                    TextButton(onClick = { changeViewport(viewport.zoomAt(0.5f, 0.5f, 2f)) }) { Text("−") }
                    // Undo and redo get the current list, and applyHistoryStep installs the
                    // result.
                    TextButton(enabled = history.canUndo, onClick = { applyHistoryStep(history.undo(selectedAreas)) }) {
                        Text(strings["area.undo"])
                    }
                    TextButton(enabled = history.canRedo, onClick = { applyHistoryStep(history.redo(selectedAreas)) }) {
                        Text(strings["area.redo"])
                    }
                }
                // onSizeChanged stores the pixel size used by the handlers and by changeViewport.
                // Both pointerInput blocks are keyed on mode and bounds, so a mode change restarts
                // them with the newly built drag handler.
                Canvas(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(Petrol980)
                        .clipToBounds()
                        .onSizeChanged { canvasSize.value = it }
                        .pointerInput(interactionMode, combinedBounds) { with(dragHandler) { invoke() } }
                        .pointerInput(interactionMode, combinedBounds) {
                            // In edit mode a click on an area makes it the active one, which the next drag moves or resizes.
                            detectTapGestures { point ->
                                if (interactionMode != MapInteractionMode.EDIT) return@detectTapGestures
                                // Reads the state holders because this lambda outlives
                                // compositions. The first element of the hit is the area index,
                                // which becomes active.
                                areaHitAt(projection, combinedBounds, currentViewport.value, canvasSize.value, currentAreas.value, point)
                                    ?.let { hit -> activeIndex = hit.first }
                            }
                        },
                ) {
                    // Recomputed on every draw from the current canvas size and viewport.
                    val transform = MapCanvasTransform(projection, viewport, size.width, size.height)
                    // Preview detail is reduced while dragStart is set, that is, while a drag is
                    // under way.
                    drawPreview(previewState, previewImages, transform, viewport, layers, interactive = dragStart.value != null, textMeasurer)
                    overlay?.let { drawOverlay(it, transform) }
                    val labelPoint = drawPreviewPointFunction(transform)
                    // All search results are marked here, although the side panel lists only the
                    // first eight.
                    searchResults.forEach { label -> drawCircle(Amber300, 5f, labelPoint(label.latitude, label.longitude)) }
                    // Selections are drawn last, so they lie over everything else. Only the active
                    // one gets the active style.
                    selectedAreas.forEachIndexed { index, area ->
                        drawSelection(area, index == activeIndex, combinedBounds, transform)
                    }
                }
                // The detail hint is chosen by zoom factor. For example, a viewport width of 0.25
                // asks for the hint at zoom 4.
                Text(
                    previewStatusText(previewState, strings) + " · " + strings[PreviewLayerPolicy.detailHintKey(1f / viewport.width)],
                    style = MaterialTheme.typography.bodySmall,
                )
                detailStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                ready?.elevationPreview?.let { raster ->
                    // Elevation legend: the preview's colour ramp from the lowest to the highest point.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(measurements.formatElevation(raster.minimumElevationMeters.toDouble()), style = MaterialTheme.typography.bodySmall)
                        // The gradient stops come from the renderer for the lowest elevation. The
                        // two texts format the preview's minimum and maximum.
                        Box(
                            Modifier.width(160.dp).height(8.dp).background(
                                Brush.horizontalGradient(ElevationPreviewRenderer.legendColorStops(raster.minimumElevationMeters).map(::Color)),
                            ),
                        )
                        Text(measurements.formatElevation(raster.maximumElevationMeters.toDouble()), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Fixed-width side panel that scrolls on its own, independently of the canvas.
            Column(
                Modifier.width(340.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(strings["area.selection"], fontWeight = FontWeight.SemiBold)
                Text(strings("area.count", selectedAreas.size), style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The four fields hold raw text and are parsed only when Apply bounds is
                    // pressed.
                    OutlinedTextField(westText.value, { westText.value = it }, Modifier.weight(1f), label = { Text(strings["area.west"]) }, singleLine = true)
                    OutlinedTextField(southText.value, { southText.value = it }, Modifier.weight(1f), label = { Text(strings["area.south"]) }, singleLine = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedTextField(eastText.value, { eastText.value = it }, Modifier.weight(1f), label = { Text(strings["area.east"]) }, singleLine = true)
                    OutlinedTextField(northText.value, { northText.value = it }, Modifier.weight(1f), label = { Text(strings["area.north"]) }, singleLine = true)
                }
                boundsError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Commas become dots, so 7,5 parses as 7.5. Any parse or GeoBounds failure shows
                // the bounds error instead of changing the areas. The bounds are clipped to the
                // source and stored as a normalized rectangle.
                OutlinedButton(onClick = {
                    runCatching {
                        val bounds = GeoBounds(
                            westText.value.replace(',', '.').trim().toDouble(),
                            southText.value.replace(',', '.').trim().toDouble(),
                            eastText.value.replace(',', '.').trim().toDouble(),
                            northText.value.replace(',', '.').trim().toDouble(),
                        )
                        RectangleSelection(combinedBounds.normalizedAreaFor(clip(bounds, combinedBounds)))
                    }.fold(
                        onSuccess = { rectangle ->
                            val after = if (activeArea is RectangleSelection) {
                                // An active rectangle is replaced in place.
                                selectedAreas.toMutableList().also { it[activeIndex] = rectangle }
                            } else {
                                // With a circle, a polygon or nothing active, the rectangle is
                                // appended instead.
                                selectedAreas + rectangle
                            }
                            replaceAreas(after)
                            activeIndex = after.indexOf(rectangle)
                        },
                        onFailure = { boundsError.value = strings["area.bounds_invalid"] },
                    )
                }) { Text(strings["area.apply_bounds"]) }
                // The radius editor appears only for an active circle.
                if (activeArea is CircleSelection) {
                    OutlinedTextField(
                        radiusText.value,
                        { radiusText.value = it },
                        Modifier.fillMaxWidth(),
                        label = { Text(strings("area.radius", measurements.radiusUnit)) },
                        singleLine = true,
                    )
                    radiusError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // The text is parsed with the limits 0.01 and 20 000, and the result is stored
                    // as radiusKilometers. On failure the exception message becomes the radius
                    // error and the areas stay unchanged.
                    OutlinedButton(onClick = {
                        measurements.parseRadius(radiusText.value, 0.01, 20_000.0, strings).fold(
                            onSuccess = { kilometers ->
                                replaceAreas(selectedAreas.toMutableList().also { it[activeIndex] = activeArea.copy(radiusKilometers = kilometers) })
                            },
                            onFailure = { radiusError.value = it.message },
                        )
                    }) { Text(strings["area.apply_radius"]) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Disabled with no active area. After removal nothing is active, so the fields
                    // are refilled with null bounds.
                    OutlinedButton(
                        enabled = activeArea != null,
                        onClick = {
                            replaceAreas(selectedAreas.filterIndexed { index, _ -> index != activeIndex })
                            activeIndex = -1
                        },
                    ) { Text(strings["area.remove"]) }
                    // Replaces every area with one full-map rectangle and makes it active. This is
                    // recorded like any other edit, so it can be undone.
                    OutlinedButton(onClick = {
                        replaceAreas(listOf(RectangleSelection(NormalizedMapArea.Full)))
                        activeIndex = 0
                    }) { Text(strings["area.whole"]) }
                }
                SelectionEstimateText(previewState, selectedAreas, combinedBounds, inputFiles, strings, measurements)

                Text(strings["area.search"], fontWeight = FontWeight.SemiBold)
                OutlinedTextField(searchQuery.value, { searchQuery.value = it }, Modifier.fillMaxWidth(), singleLine = true)
                // Any failure in the search leaves an empty result list instead of an error.
                OutlinedButton(onClick = {
                    searchResults = runCatching { findAreaSearchLabels(detailSources, searchQuery) }.getOrDefault(emptyList())
                }) { Text(strings["area.search_button"]) }
                // Only the first eight results get buttons. A click centres a viewport of width
                // 0.05 on the label, which goes through changeViewport and therefore also requests
                // detail at zoom 20.
                searchResults.take(8).forEach { label ->
                    TextButton(onClick = {
                        val point = projection.worldToNormalized(projection.geoToWorld(label.longitude, label.latitude))
                        changeViewport(MapViewport.centeredAt(point.x, point.y, 0.05f))
                    }) { Text(label.text) }
                }

                Text(strings["area.layers"], fontWeight = FontWeight.SemiBold)
                // Each entry is a key, its current value and a function that builds the changed
                // visibility. The key also forms the label string area.layer_ followed by the key.
                layerToggles(layers).forEach { (key, checked, update) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked, { layers = update(it) })
                        Text(strings["area.layer_$key"])
                    }
                }

                Text(strings["area.reference"], fontWeight = FontWeight.SemiBold)
                // A null file, for example from a cancelled dialog, does nothing. A successful
                // read clears the earlier error. A failed read shows the exception message or,
                // without one, the unreadable-file text.
                OutlinedButton(onClick = {
                    onChooseReferenceFile()?.let { file ->
                        runCatching { ReferenceSelectionImporter.read(file.toPath()) }.fold(
                            onSuccess = { overlay = it; overlayError = null },
                            onFailure = { overlayError = it.message ?: strings["error.file_unreadable"] },
                        )
                    }
                }) { Text(strings["area.reference_load"]) }
                overlayError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                overlay?.let { loaded ->
                    Text(strings("area.reference_loaded", loaded.file.fileName, loaded.format.displayName, loaded.points.size))
                    // Only closed segments that yield a polygon are kept. The others are dropped
                    // silently.
                    val polygons = loaded.closedPolygonSegments.mapNotNull { it.polygonOrNull() }
                    // Without polygons, the overlay's bounding box, clipped to the source, is used
                    // as one rectangle. The shapes are appended, and the last one becomes active.
                    // For example, 2 existing areas plus 3 shapes make index 4 active.
                    OutlinedButton(onClick = {
                        val shapes: List<MapSelectionShape> = polygons.ifEmpty {
                            listOf(RectangleSelection(combinedBounds.normalizedAreaFor(clip(loaded.bounds, combinedBounds))))
                        }
                        replaceAreas(selectedAreas + shapes)
                        activeIndex = selectedAreas.size + shapes.size - 1
                    }) { Text(strings["area.reference_use"]) }
                }
            }
        }
        // Next is enabled only while at least one area exists.
        WorkflowFooter(
            message = if (selectedAreas.isEmpty()) strings["area.status_draw"] else strings("area.count", selectedAreas.size),
            onBack = onBack,
            onNext = onNext,
            nextLabel = strings["area.next_content"],
            enabled = selectedAreas.isNotEmpty(),
        )
    }
}

/**
 * Intersects two boxes side by side. For example, west 5 to east 15 clipped to west 6 to east 12
 * gives 6 to 12.
 */
private fun clip(bounds: GeoBounds, to: GeoBounds) = GeoBounds(
    maxOf(bounds.west, to.west), maxOf(bounds.south, to.south), minOf(bounds.east, to.east), minOf(bounds.north, to.north),
)

/**
 * Every update copies the visibility passed in here, so each checkbox changes only its own layer.
 */
private fun layerToggles(layers: PreviewLayerVisibility): List<Triple<String, Boolean, (Boolean) -> PreviewLayerVisibility>> = listOf(
    Triple("major_roads", layers.majorRoads) { v -> layers.copy(majorRoads = v) },
    Triple("regional_roads", layers.regionalRoads) { v -> layers.copy(regionalRoads = v) },
    Triple("local_roads", layers.localRoads) { v -> layers.copy(localRoads = v) },
    Triple("paths", layers.paths) { v -> layers.copy(paths = v) },
    Triple("railways", layers.railways) { v -> layers.copy(railways = v) },
    Triple("places", layers.places) { v -> layers.copy(places = v) },
    Triple("water", layers.water) { v -> layers.copy(water = v) },
    Triple("landscape", layers.landscape) { v -> layers.copy(landscape = v) },
    Triple("buildings", layers.buildings) { v -> layers.copy(buildings = v) },
    Triple("poi", layers.poi) { v -> layers.copy(poi = v) },
)

/**
 * Shows the estimated object count and the size range for the selected areas. Nothing is shown
 * unless the preview is Ready or when the estimator throws.
 */
@Composable
private fun SelectionEstimateText(
    previewState: PreviewUiState,
    selectedAreas: List<MapSelectionShape>,
    combinedBounds: GeoBounds,
    inputFiles: List<InputFileInfo>,
    strings: AppStrings,
    measurements: MeasurementFormatter,
) {
    val ready = previewState as? PreviewUiState.Ready ?: return
    // Recomputed when the ready state or the area list changes. The total input size passed in is
    // the sum of sizeBytes over all inputs.
    val estimate = remember(ready, selectedAreas) {
        runCatching {
            PreviewSelectionEstimator.estimate(ready.dataset, ready.renderIndex, selectedAreas, combinedBounds, inputFiles.sumOf { it.sizeBytes })
        }.getOrNull()
    } ?: return
    Text(
        strings(
            "area.estimate",
            measurements.formatCount(estimate.total.estimatedSourceObjectCount),
            formatFileSize(estimate.total.estimatedSizeLowerBytes),
            formatFileSize(estimate.total.estimatedSizeUpperBytes),
        ),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The ready text adds every preview warning after the ready message, joined by the same separator
 * as the status line.
 */
private fun previewStatusText(state: PreviewUiState, strings: AppStrings): String = when (state) {
    PreviewUiState.Unavailable -> strings["area.preview_unavailable"]
    is PreviewUiState.Loading -> strings("area.preview_loading", state.sourceIndex, state.sourceCount)
    is PreviewUiState.Ready -> (listOf(strings["area.preview_ready"]) + state.warnings).joinToString(" · ")
    is PreviewUiState.Failed -> state.message
}

private val previewLineColor = Color(0xFFB7D2D9)
private val previewPointColor = Color(0xFFD8BF7A)
private val overlayColor = Color(0xFFE8B7B1)
private val labelStyle = TextStyle(color = Color(0xFFE6EEF0), fontSize = 11.sp)
/**
 * Upper limit of labels placed in one frame.
 */
private const val MAX_LABELS = 40
/**
 * Shape budget passed to the sampling step while a drag is under way.
 */
private const val MAX_INTERACTIVE_SHAPES = 3_000

/**
 * Draws nothing unless the preview is Ready. Bitmaps go first, then sampled lines and areas, then
 * points, then labels on top.
 */
private fun DrawScope.drawPreview(
    state: PreviewUiState,
    images: List<PreviewImage>,
    transform: MapCanvasTransform,
    viewport: MapViewport,
    layers: PreviewLayerVisibility,
    interactive: Boolean,
    textMeasurer: TextMeasurer,
) {
    val ready = state as? PreviewUiState.Ready ?: return
    images.forEach { drawPreviewImage(it, transform) }
    // Width is clamped to 0.001, so the zoom factor never exceeds 1000 and never divides by zero.
    val zoom = 1f / viewport.width.coerceAtLeast(0.001f)
    val dataset = ready.dataset
    val visible = transform.visibleNormalizedArea()
    // Area and line hits are concatenated, and both index into dataset.polylines.
    val indices = ready.renderIndex.queryAreaIndices(visible.left, visible.top, visible.right, visible.bottom) +
        ready.renderIndex.queryLineIndices(visible.left, visible.top, visible.right, visible.bottom)
    // While a drag is under way only every n-th shape is drawn.
    val sampling = previewSamplingStep(indices.size, MAX_INTERACTIVE_SHAPES, interactive)
    // With a sampling step of 1 every shape is drawn. With a step of n only positions 0, n, 2n and
    // so on are drawn.
    indices.forEachIndexed { position, index ->
        if (position % sampling != 0) return@forEachIndexed
        val polyline = dataset.polylines[index]
        if (!PreviewLayerPolicy.isFeatureVisible(polyline.featureClass, layers, zoom, interactive)) return@forEachIndexed
        val coordinates = polyline.coordinates
        val path = Path()
        var step = 0
        // Coordinates are a flat array of longitude and latitude pairs. A trailing odd value is
        // ignored, and a single pair gives a path with only a move.
        while (step + 1 < coordinates.size) {
            val point = transform.geoToScreen(coordinates[step], coordinates[step + 1])
            if (step == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
            step += 2
        }
        drawPath(path, previewLineColor, style = Stroke(width = 1f))
    }
    // Points are not sampled, unlike lines, but still pass the layer and zoom check.
    ready.renderIndex.queryPointIndices(visible.left, visible.top, visible.right, visible.bottom).forEach { index ->
        val point = dataset.points[index]
        if (PreviewLayerPolicy.isFeatureVisible(point.featureClass, layers, zoom, interactive)) {
            drawCircle(previewPointColor, 1.5f, drawPreviewPoint(transform, point.latitude, point.longitude))
        }
    }
    drawLabels(ready, transform, visible, zoom, layers, textMeasurer)
}

/** Names of places, roads and POIs: the visible ones by layer and zoom, spread over the canvas, none overlapping. */
private fun DrawScope.drawLabels(
    ready: PreviewUiState.Ready,
    transform: MapCanvasTransform,
    visible: NormalizedMapArea,
    zoom: Float,
    layers: PreviewLayerVisibility,
    textMeasurer: TextMeasurer,
) {
    val labels = ready.dataset.labels
    val minimumImportance = PreviewLayerPolicy.minimumLabelImportance(zoom)
    // Labels below the zoom's minimum importance or on a hidden layer are dropped before
    // placement.
    val candidates = ready.renderIndex.queryLabelIndices(visible.left, visible.top, visible.right, visible.bottom)
        .filter { index -> labels[index].importance >= minimumImportance && PreviewLayerPolicy.isLabelVisible(labels[index], layers, zoom) }
        .map { index -> LabelPlacementCandidate(index, drawPreviewPoint(transform, labels[index].latitude, labels[index].longitude), labels[index].importance) }
    val placed = mutableListOf<Rect>()
    // Placement is greedy in the order returned by spatiallyBalancedLabelCandidates. Each label is
    // centred on its point and skipped if it overlaps one already placed.
    spatiallyBalancedLabelCandidates(candidates, size.width, size.height, MAX_LABELS).forEach { candidate ->
        if (placed.size >= MAX_LABELS) return
        val layout = textMeasurer.measure(labels[candidate.labelIndex].text, labelStyle)
        val topLeft = candidate.position - Offset(layout.size.width / 2f, layout.size.height / 2f)
        val bounds = Rect(topLeft, Size(layout.size.width.toFloat(), layout.size.height.toFloat()))
        if (placed.none { it.overlaps(bounds) }) {
            placed += bounds
            drawText(layout, topLeft = topLeft)
        }
    }
}

/** An RGBA preview as a bitmap, with the bounds it covers. */
private class PreviewImage(val bitmap: ImageBitmap, val bounds: GeoBounds)

private fun previewImage(pixels: ByteArray, width: Int, height: Int, bounds: GeoBounds): PreviewImage {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    /**
     * Reorders 4 bytes per pixel from RGBA into ARGB ints. The mask stops signed bytes from
     * spreading sign bits. For example, R 0x10, G 0x20, B 0x30, A 0xFF gives 0xFF102030. The pixel
     * array needs at least width × height × 4 bytes.
     */
    val argb = IntArray(width * height) { index ->
        val offset = index * 4
        ((pixels[offset + 3].toInt() and 0xFF) shl 24) or ((pixels[offset].toInt() and 0xFF) shl 16) or
            ((pixels[offset + 1].toInt() and 0xFF) shl 8) or (pixels[offset + 2].toInt() and 0xFF)
    }
    image.setRGB(0, 0, width, height, argb, 0, width)
    return PreviewImage(image.toComposeImageBitmap(), bounds)
}

private fun DrawScope.drawPreviewImage(image: PreviewImage, transform: MapCanvasTransform) {
    // West and north map to the top-left corner, east and south to the bottom-right.
    val topLeft = transform.geoToScreen(image.bounds.west, image.bounds.north)
    val bottomRight = transform.geoToScreen(image.bounds.east, image.bounds.south)
    // Coordinates are truncated to whole pixels, and the size is kept at least 1 so that a tiny or
    // inverted image still draws.
    drawImage(
        image.bitmap,
        dstOffset = IntOffset(topLeft.x.toInt(), topLeft.y.toInt()),
        dstSize = androidx.compose.ui.unit.IntSize(
            (bottomRight.x - topLeft.x).toInt().coerceAtLeast(1),
            (bottomRight.y - topLeft.y).toInt().coerceAtLeast(1),
        ),
    )
}

private fun DrawScope.drawOverlay(overlay: ReferenceSelectionOverlay, transform: MapCanvasTransform) {
    // Reference tracks are drawn as open paths, and waypoints as dots of radius 4.
    overlay.segments.forEach { segment ->
        val points = segment.points.map { transform.geoToScreen(it.longitude, it.latitude) }
        drawPath(screenPath(points, closed = false), overlayColor, style = Stroke(width = 2f))
    }
    overlay.waypoints.forEach { coordinate ->
        drawCircle(overlayColor, 4f, transform.geoToScreen(coordinate.longitude, coordinate.latitude))
    }
}

private fun DrawScope.drawSelection(area: MapSelectionShape, active: Boolean, sourceBounds: GeoBounds, transform: MapCanvasTransform) {
    val style = selectionVisualStyle(active)
    when (area) {
        is RectangleSelection -> {
            val rect = transform.normalizedAreaToScreenRect(area.area)
            drawRect(style.fillColor, rect.topLeft, Size(rect.width, rect.height))
            // The outline width is given in dp and multiplied by density to get pixels.
            drawRect(style.outlineColor, rect.topLeft, Size(rect.width, rect.height), style = Stroke(style.outlineWidthDp * density))
        }
        is CircleSelection -> drawOutlinedRing(circleScreenGeometry(area, sourceBounds, transform).points, style)
        is PolygonSelection -> drawOutlinedRing(area.vertices.map { transform.geoToScreen(it.longitude, it.latitude) }, style)
    }
}

private fun DrawScope.drawOutlinedRing(points: List<Offset>, style: SelectionVisualStyle) {
    val path = screenPath(points, closed = true)
    // Fill first, then outline, so the outline stays visible over the fill.
    drawPath(path, style.fillColor)
    drawPath(path, style.outlineColor, style = Stroke(style.outlineWidthDp * density))
}

/** A path through the given screen points, closed into a ring when asked. */
private fun screenPath(points: List<Offset>, closed: Boolean): Path = Path().apply {
    // An empty list gives an empty path.
    points.forEachIndexed { index, point -> if (index == 0) moveTo(point.x, point.y) else lineTo(point.x, point.y) }
    // close joins the last point back to the first.
    if (closed) close()
}
