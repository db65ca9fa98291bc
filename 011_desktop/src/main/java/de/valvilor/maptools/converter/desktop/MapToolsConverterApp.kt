/*
 * Root composable of the desktop converter. It loads the saved preferences and inspects the
 * initial input files, then holds every piece of workflow, preview, detail and export state in
 * remembered holders. Three launched effects watch those holders. The first builds the overview
 * preview on the area step and adds elevation afterwards in the background. The second prepares
 * detail sources on request, and the third merges detail data for requested bounds into the cached
 * overview. All holders and callbacks then go to MapToolsConverterAppContent under composition
 * locals for strings and measurements.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.MapSelectionShape
import de.valvilor.maptools.converter.core.NormalizedMapArea
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import de.valvilor.maptools.converter.core.RectangleSelection
import de.valvilor.maptools.converter.core.preview.PreviewDatasetCombiner
import de.valvilor.maptools.converter.core.unionOrNull
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun MapToolsConverterApp(
    initialInputs: List<File> = emptyList(),
    onChooseInputs: () -> List<File>,
    onChooseArchive: () -> List<File>,
    onChooseReferenceFile: () -> File?,
    onChooseOutputBase: (String) -> File?,
    onOpenContainingDirectory: (Path) -> Unit,
    onExportCompleted: (List<Path>) -> Unit,
    onOpenExternalLink: (String) -> Unit,
    onConfirmOverwrite: (List<Path>) -> Boolean,
    onPreferencesChanged: (AppPreferences) -> Unit = {},
) {
    // Preferences are read from the store once, on first composition; later changes go through
    // preferencesState, and each change recomposes and recomputes the values below.
    val preferencesState = remember { mutableStateOf(AppPreferencesStore.load()) }
    val preferences = preferencesState.value
    // Strings are rebuilt only when the language changes, while measurements depend on the whole
    // preferences value, so any preference change rebuilds the formatter.
    val strings = remember(preferences.language) { LocalizationCatalog.strings(preferences.language) }
    val measurements = remember(preferences) {
        MeasurementFormatter(preferences.measurementSystem, preferences.language)
    }
    // The effect also runs on first composition, so the callback receives the loaded preferences
    // before any user change, and again whenever the preferences value stops being equal.
    LaunchedEffect(preferences) { onPreferencesChanged(preferencesState.value) }

    // Keyed on absolute paths and language, so the same files are not re-inspected on every
    // recomposition, but rejection messages are rebuilt after a language switch.
    val initialInspections = remember(initialInputs.map(File::getAbsolutePath), strings.language) {
        initialInputs.map { file -> inspectInputFile(file, strings) }
    }
    val initialInfos = initialInspections.mapNotNull { inspection -> inspection.getOrNull() }
    // zip keeps each file paired with its own inspection result, so a failed inspection becomes a
    // rejection naming the correct file, while successful ones became initialInfos above.
    val initialRejectedInputs = initialInputs.zip(initialInspections).mapNotNull { (file, inspection) ->
        inspection.exceptionOrNull()?.let { error -> inputFileRejection(file, error, strings) }
    }
    val initialSources = initialInfos.toInputSourceSet()
    val initialPoiSchemaVersion = initialSources.poiSources.firstOrNull()?.mapsforgePoiMetadata?.schemaVersion
    // Preselect the POI schema that the first POI source is not already in.
    val initialPoiTarget =
        if (initialPoiSchemaVersion == PoiSchemaVersion.V4.metadataVersion) PoiSchemaVersion.V3 else PoiSchemaVersion.V4
    // At least one readable initial input lets the workflow open directly on the area step.
    val initialStep = if (initialInfos.isEmpty()) WorkflowStep.SOURCE else WorkflowStep.AREA
    // These holders are remembered without keys, so the initial values only apply on first
    // composition; a later change of initialInputs does not reset them.
    val currentStepState = remember { mutableStateOf(initialStep) }
    val furthestVisitedStepState = remember { mutableStateOf(initialStep) }
    val inputFilesState = remember { mutableStateOf(initialInfos) }
    val inputErrorsState = remember { mutableStateOf(initialRejectedInputs) }
    val fullArea = NormalizedMapArea.Full
    val fullSelection: List<MapSelectionShape> = listOf(RectangleSelection(area = fullArea))
    val selectedAreasState = remember { mutableStateOf(emptyList<MapSelectionShape>()) }
    val contentSelectionState = remember { mutableStateOf(ContentSelection()) }
    // Each output starts enabled when the initial sources carry that kind of data. The package is
    // only preselected when at least two of map, POI and elevation are present; raster does not
    // count. For example, map plus POI gives primaryCount 2 and a package, while map plus raster
    // gives 1 and none.
    val exportSelectionState = remember {
        val includeMap = initialSources.hasMapData
        val includePoi = initialSources.hasPoiData
        val includeElevation = initialSources.hasElevationData
        val includeRaster = initialSources.hasRasterImageData
        val primaryCount = listOf(includeMap, includePoi, includeElevation).count { enabled -> enabled }
        mutableStateOf(
            ExportSelection(
                mapsforgeMap = includeMap,
                mapsforgePoi = includePoi,
                elevationData = includeElevation,
                rasterImage = includeRaster,
                poiSchemaVersion = initialPoiTarget,
                mapToolsPackage = primaryCount >= 2,
            ),
        )
    }
    val previewUiState = remember { mutableStateOf<PreviewUiState>(PreviewUiState.Unavailable) }
    val previewSourceKeyState = remember { mutableStateOf<String?>(null) }
    // Holds the last Ready overview for the current sources; the effects below reuse it instead of
    // reloading, and detail results are layered on top of it.
    val overviewPreviewState = remember { mutableStateOf<PreviewUiState.Ready?>(null) }
    val detailRequestedState = remember { mutableStateOf(false) }
    val detailSourcesState = remember { mutableStateOf<List<PreviewDetailSource>>(emptyList()) }
    val requestedDetailBoundsState = remember { mutableStateOf<GeoBounds?>(null) }
    val detailStatusState = remember { mutableStateOf<String?>(null) }
    val exportStateState = remember { mutableStateOf<ExportUiState>(ExportUiState.Idle) }
    val exportJobState = remember { mutableStateOf<Job?>(null) }
    val coroutineScope = rememberCoroutineScope()

    val currentSources = inputFilesState.value.toInputSourceSet()
    // Union of all selection source bounds, or null when no source has bounds.
    val inputBounds = currentSources.selectionSources.mapNotNull { source -> source.bounds }.unionOrNull()
    val directPoiDetailSources = currentSources.poiSources.map { source ->
        PreviewDetailSource(
            source,
            null,
            java.nio.file.Path.of(source.processingPath),
        )
    }
    // Prepared detail sources come first, so they win over the direct POI entries with the same
    // normalized path. Entries without a POI path share the null key and collapse to the first
    // one.
    val searchableDetailSources = (detailSourcesState.value + directPoiDetailSources)
        .distinctBy { detail -> detail.poiPath?.toAbsolutePath()?.normalize() }
    // The key changes whenever inputs are added, removed or reordered, and it drives all three
    // effects and the storage status.
    val sourceKey = inputFilesState.value.joinToString("|") { info -> inputSourceKey(info) }
    // Recomputed only when the input set changes, from the summed byte size of all inputs.
    val portableStorageStatus = remember(sourceKey) {
        PlatformDirectories.conversionStorageStatus(
            inputFilesState.value.sumOf { input -> input.sizeBytes },
        )
    }
    // A change of sources or step cancels the running load and starts over.
    LaunchedEffect(sourceKey, currentStepState.value) {
        // New sources invalidate the cached overview, the detail preparation and the requested
        // detail bounds before anything else runs.
        if (previewSourceKeyState.value != sourceKey) {
            previewSourceKeyState.value = sourceKey
            overviewPreviewState.value = null
            detailRequestedState.value = false
            detailSourcesState.value = emptyList()
            requestedDetailBoundsState.value = null
            detailStatusState.value = null
            previewUiState.value = PreviewUiState.Unavailable
        }
        // The reset above still happens off the area step, but loading only starts on it.
        if (currentStepState.value != WorkflowStep.AREA) return@LaunchedEffect
        overviewPreviewState.value?.let { cachedPreview ->
            previewUiState.value = cachedPreview
            return@LaunchedEffect
        }

        val selectedInfos = inputFilesState.value
        val selectedSources = selectedInfos.toInputSourceSet()
        val selectedBounds = selectedSources.selectionSources.mapNotNull { source -> source.bounds }.unionOrNull()
        // Without inputs or without any bounds, there is no area to preview.
        if (selectedInfos.isEmpty() || selectedBounds == null) {
            previewUiState.value = PreviewUiState.Unavailable
            return@LaunchedEffect
        }
        if (
            selectedSources.previewSources.isEmpty() &&
            selectedSources.elevationSources.isEmpty() &&
            selectedSources.rasterImageSources.isEmpty()
        ) {
            previewUiState.value = PreviewUiState.Unavailable
            return@LaunchedEffect
        }

        // Elevation joins the first pass only when it is the only previewable kind; otherwise it
        // is loaded after the overview is shown. For example, one preview source and two elevation
        // sources give false and totalSources 1, while two elevation sources alone give true and
        // totalSources 2.
        val includeElevationInInitialPreview = selectedSources.previewSources.isEmpty() && selectedSources.rasterImageSources.isEmpty()
        val totalSources =
            selectedSources.previewSources.size +
                selectedSources.rasterImageSources.size +
                if (includeElevationInInitialPreview) selectedSources.elevationSources.size else 0
        previewUiState.value = PreviewUiState.Loading(
            progress = null,
            sourceCount = totalSources,
            elevation = includeElevationInInitialPreview,
            rasterImage = selectedSources.rasterImageSources.isNotEmpty(),
        )
        // The effect's Job and previewUiState are handed to the loader so it can report progress
        // and stop when the effect is cancelled.
        val previewJob = currentCoroutineContext()[Job]
        try {
            val loaded = withContext(Dispatchers.IO) {
                loadedPreviewState(
                    currentSources = selectedSources,
                    strings = strings,
                    bounds = selectedBounds,
                    previewSourceCount = totalSources,
                    previewState = previewUiState,
                    parentJob = previewJob,
                    includeElevationInInitialPreview = includeElevationInInitialPreview,
                )
            }
            previewUiState.value = loaded
            // Only a Ready result is cached; a failure or unavailable result leaves the cache
            // empty, so the next visit to the area step retries.
            overviewPreviewState.value = loaded as? PreviewUiState.Ready
            // Continue only when the overview succeeded, elevation was held back, and elevation
            // sources exist.
            if (loaded !is PreviewUiState.Ready || includeElevationInInitialPreview || selectedSources.elevationSources.isEmpty()) {
                return@LaunchedEffect
            }
            var backgroundElevationFailure: Exception? = null
            val elevationRaster = try {
                withContext(Dispatchers.IO) {
                    backgroundElevation(
                        elevationSources = selectedSources.elevationSources,
                        bounds = selectedBounds,
                        parentJob = previewJob,
                    )
                }
            } catch (cancellation: CancellationException) {
                // Cancellation must pass through so a restarted or disposed effect stops instead
                // of reporting a failed elevation load.
                // The overview without elevation is dropped from the cache so the next visit loads
                // elevation again.
                if (overviewPreviewState.value === loaded) overviewPreviewState.value = null
                throw cancellation
            } catch (failure: Exception) {
                backgroundElevationFailure = failure
                // The single failure is logged once for each elevation source.
                selectedSources.elevationSources.forEach { source -> PreviewProblemLog.append(source, failure) }
                null
            }
            // When the raster is null, requireNotNull expects the failure recorded by the catch
            // above. That failure is then reported against every elevation source.
            val warnings = if (elevationRaster != null) {
                loaded.warnings
            } else {
                loaded.warnings + previewFailureSummary(
                    failures = selectedSources.elevationSources.map { source ->
                        PreviewSourceFailure(source, requireNotNull(backgroundElevationFailure))
                    },
                    strings = strings,
                )
            }
            val elevationPreview = loaded.copy(
                elevationPreview = elevationRaster,
                warnings = warnings,
            )
            // The merged overview replaces both the shown state and the cache, so later visits
            // skip the background elevation load.
            previewUiState.value = elevationPreview
            overviewPreviewState.value = elevationPreview
        } catch (cancellation: CancellationException) {
            // Other exceptions are logged without a source and shown as Failed, with the failure
            // message or a localized fallback.
            throw cancellation
        } catch (failure: Exception) {
            PreviewProblemLog.append(null, failure)
            previewUiState.value = PreviewUiState.Failed(failure.message ?: strings["error.preview_unknown"])
        }
    }

    // Runs when detail is requested or the sources change; currentSources is the value from the
    // composition that launched it.
    LaunchedEffect(sourceKey, detailRequestedState.value) {
        val sources = currentSources.previewSources
        if (!detailRequestedState.value || sources.isEmpty()) return@LaunchedEffect
        val detailJob = currentCoroutineContext()[Job]
        detailStatusState.value = strings["detail.preparing"]
        try {
            val loadedSources = withContext(Dispatchers.IO) {
                // The status holder is passed so preparation can update the message while it runs.
                prepareDetailSources(sources, strings, detailStatusState, detailJob)
            }
            detailSourcesState.value = loadedSources
            detailStatusState.value = strings["detail.ready"]
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            val message = failure.message ?: failure::class.java.simpleName
            detailStatusState.value = strings("detail.unavailable", message)
            PreviewProblemLog.append(null, failure)
        }
    }

    // Restarts whenever the sources, the prepared detail sources or the requested bounds change,
    // cancelling any detail load still running.
    LaunchedEffect(sourceKey, detailSourcesState.value, requestedDetailBoundsState.value) {
        val detailBounds = requestedDetailBoundsState.value ?: return@LaunchedEffect
        val base = overviewPreviewState.value ?: return@LaunchedEffect
        // Waits until preparation has produced one detail source per preview source; a later
        // change of detailSourcesState restarts this effect.
        if (detailSourcesState.value.size != currentSources.previewSources.size) return@LaunchedEffect
        // A new bounds request within 220 ms cancels this run during the delay, so only the last
        // request is loaded.
        delay(220L)
        detailStatusState.value = strings["detail.loading"]
        try {
            val detailDatasets = withContext(Dispatchers.IO) {
                loadPreviewDetails(detailSourcesState, detailBounds, inputBounds)
            }
            // A missing input bounds value throws here and ends up as the detail.failed status
            // below.
            val targetBounds = requireNotNull(inputBounds)
            // Details are always combined with the cached base dataset rather than the last
            // combined one, so earlier detail requests do not pile up.
            val combined = PreviewDatasetCombiner.combine(
                bounds = targetBounds,
                datasets = listOf(base.dataset) + detailDatasets,
            )
            // Only the shown state gets the detail data and a rebuilt render index; the cached
            // overview stays without it.
            previewUiState.value = base.copy(
                dataset = combined,
                renderIndex = PreviewRenderIndex.build(combined),
            )
            detailStatusState.value = strings["detail.loaded"]
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            val message = failure.message ?: failure::class.java.simpleName
            detailStatusState.value = strings("detail.failed", message)
            PreviewProblemLog.append(null, failure)
        }
    }

    // The content receives its arguments by position, so this order must match its parameter list
    // exactly.
    CompositionLocalProvider(LocalAppStrings provides strings, LocalMeasurements provides measurements) {
        MapToolsConverterAppContent(
            onOpenExternalLink, portableStorageStatus, strings, onChooseInputs, onChooseArchive, fullSelection, currentSources, inputBounds, onChooseReferenceFile, searchableDetailSources, onChooseOutputBase, onConfirmOverwrite, coroutineScope, onExportCompleted, onOpenContainingDirectory, currentStepState, furthestVisitedStepState, preferencesState, inputFilesState, inputErrorsState, exportSelectionState, selectedAreasState, exportStateState, previewUiState, detailStatusState, requestedDetailBoundsState, detailRequestedState, contentSelectionState, exportJobState,
        )
    }
}
