/*
 * Runs the converter's desktop workflow by holding every piece of its state and passing that
 * state, with a setter lambda for each part, to MapToolsConverterContent. Initial files are
 * inspected first, and the results pick the starting step, the default outputs and the POI target
 * version. Three effects share the preview state: one loads the overview while the area step is
 * active and caches it for each source key, one prepares detail sources on request, and one merges
 * detail datasets for the requested bounds into the cached overview. A change of inputs resets all
 * of this preview state before anything is reloaded.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.NormalizedMapArea
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import de.valvilor.maptools.converter.core.RectangleSelection
import de.valvilor.maptools.converter.core.preview.PreviewDatasetCombiner
import de.valvilor.maptools.converter.core.unionOrNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay
import java.io.File
import java.nio.file.Path

// Root composable of the converter: holds the workflow state and loads the overview and detail previews.
@Composable
fun MapToolsConverterApp(
    initialInputs: List<File> = emptyList(),
    onChooseInputs: () -> List<File>?,
    onChooseArchive: () -> List<File>?,
    onChooseOutputBase: (String) -> File?,
    onOpenContainingDirectory: (Path) -> Unit,
    onExportCompleted: (List<Path>) -> Unit,
    onOpenExternalLink: (String) -> Unit,
    onConfirmOverwrite: (List<Path>) -> Boolean,
    onPreferencesChanged: (AppPreferences) -> Unit = {},
) {
    // Preferences are loaded once; later edits arrive through onPreferencesChange and recompute
    // strings (keyed on language) and measurements (keyed on the whole preferences object).
    var preferences by remember { mutableStateOf(AppPreferencesStore.load()) }
    val strings = remember(preferences.language) { LocalizationCatalog.strings(preferences.language) }
    val measurements = remember(preferences) {
        MeasurementFormatter(preferences.measurementSystem, preferences.language)
    }
    // LaunchedEffect also runs on first composition, so the callback receives the loaded
    // preferences right away and then each later change.
    LaunchedEffect(preferences) { onPreferencesChanged(preferences) }
    // Keyed on absolute paths and language so rejection messages are re-localized; results stay in
    // the same order as initialInputs, which the zip below relies on.
    val initialInspections = remember(initialInputs.map { it.absolutePath }, strings.language) {
        initialInputs.map { file ->
            inspectInputFile(file, strings)
        }
    }
    val initialInputFiles = initialInspections.mapNotNull { result -> result.getOrNull() }
    // zip pairs each file with its inspection result by position, and only failed inspections
    // become rejection entries.
    val initialInputErrors = initialInputs.zip(initialInspections).mapNotNull { (file, result) ->
        result.exceptionOrNull()?.let { error -> inputFileRejection(file, error, strings) }
    }
    val initialSources = initialInputFiles.toInputSourceSet()
    // When the first POI source reports V4 metadata, the target defaults to V3; with no POI source
    // or any other version it defaults to V4.
    val initialPoiTarget =
        if (initialSources.poiSources.firstOrNull()?.mapsforgePoiMetadata?.schemaVersion == PoiSchemaVersion.V4.metadataVersion) {
            PoiSchemaVersion.V3
        } else {
            PoiSchemaVersion.V4
        }
    // Starts at AREA only if at least one initial input was inspected successfully.
    var step by remember {
        mutableStateOf(if (initialInputFiles.isEmpty()) WorkflowStep.SOURCE else WorkflowStep.AREA)
    }
    var furthestStep by remember {
        mutableStateOf(if (initialInputFiles.isEmpty()) WorkflowStep.SOURCE else WorkflowStep.AREA)
    }
    var inputs by remember { mutableStateOf(initialInputFiles) }
    var inputErrors by remember { mutableStateOf(initialInputErrors) }
    // Rebuilt on every composition as a single rectangle covering the full normalized map area.
    val wholeWorld = listOf(RectangleSelection(NormalizedMapArea.full))
    var areas by remember { mutableStateOf(listOf<RectangleSelection>()) }
    var contents by remember { mutableStateOf(ContentSelection()) }
    // Defaults come only from the initial sources; remember has no key, so later input changes
    // leave these choices as they are.
    var outputs by remember {
        mutableStateOf(
            ExportSelection(
                writeMap = initialSources.hasMapData,
                writePoi = initialSources.hasPoiData,
                writeDem = initialSources.hasElevationData,
                poiVersion = initialPoiTarget,
            ),
        )
    }

    var preview by remember { mutableStateOf<PreviewUiState>(PreviewUiState.Unavailable) }
    // Records which sourceKey the current preview state belongs to, so the overview effect can
    // tell when inputs changed.
    var previewSourceKey by remember { mutableStateOf<String?>(null) }
    // Ready overview cached so that returning to the area step reuses it instead of loading again;
    // detail merging also starts from it.
    var overviewPreview by remember { mutableStateOf<PreviewUiState.Ready?>(null) }
    var detailRequested by remember { mutableStateOf(false) }
    var detailSources by remember { mutableStateOf(listOf<PreviewDetailSource>()) }
    var requestedDetailBounds by remember { mutableStateOf<GeoBounds?>(null) }
    var detailStatus by remember { mutableStateOf<String?>(null) }
    var conversion by remember { mutableStateOf<ExportUiState>(ExportUiState.Idle) }
    var exportJob by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val inputSources = inputs.toInputSourceSet()
    val selectionUnion = inputSources.selectionSources.mapNotNull { source -> source.bounds }.unionOrNull()
    // Each POI input is searchable directly, without a prepared map source.
    val directPoiDetailSources = inputSources.poiSources.map { source ->
        PreviewDetailSource(source, null, Path.of(source.path))
    }
    // Prepared detail sources come first, so they win over a direct entry with the same normalized
    // POI path; entries with a null poiPath collapse into one.
    val allDetailSources =
        (detailSources + directPoiDetailSources).distinctBy { it.poiPath?.toAbsolutePath()?.normalize() }
    // For example, two inputs give "a.map:100|b.poi:20"; any change of path, size or order changes
    // the key.
    val sourceKey = inputs.joinToString("|") { input -> sourceKeyOf(input) }
    // Recomputed only when the key changes, from the total size of all inputs in bytes.
    val storageStatus = remember(sourceKey) {
        PlatformDirectories.conversionStorageStatus(inputs.sumOf { input -> input.sizeBytes })
    }

    // A change of sourceKey or step cancels the running load and starts over.
    LaunchedEffect(sourceKey, step) {
        // Reset happens on every step, not only on AREA, so stale overview or detail state is
        // never kept for new inputs.
        if (previewSourceKey != sourceKey) {
            previewSourceKey = sourceKey
            overviewPreview = null
            detailRequested = false
            detailSources = emptyList()
            requestedDetailBounds = null
            detailStatus = null
            preview = PreviewUiState.Unavailable
        }
        if (step != WorkflowStep.AREA) return@LaunchedEffect
        overviewPreview?.let { cached ->
            preview = cached
            return@LaunchedEffect
        }
        // Works on a snapshot so that the bounds and source counts stay consistent for the whole
        // load.
        val snapshot = inputs
        val snapshotSources = snapshot.toInputSourceSet()
        val bounds = snapshotSources.selectionSources.mapNotNull { source -> source.bounds }.unionOrNull()
        if (snapshot.isEmpty() || bounds == null) {
            preview = PreviewUiState.Unavailable
            return@LaunchedEffect
        }
        // For example, one map plus two elevation sources gives 3; with no map sources the loading
        // state is marked elevation-only.
        val terrainSources = snapshotSources.previewSources.size + snapshotSources.elevationSources.size
        if (terrainSources == 0) {
            preview = PreviewUiState.Unavailable
            return@LaunchedEffect
        }
        val totalSources = terrainSources
        preview = PreviewUiState.Loading(
            progress = null,
            totalSources = totalSources,
            elevationOnly = snapshotSources.previewSources.isEmpty(),
        )
        val parentJob = currentCoroutineContext()[Job]
        try {
            // The loader reports intermediate states through the callback before its final state
            // is returned.
            val loadedPreviewState = withContext(Dispatchers.IO) {
                loadOverviewPreview(snapshotSources, strings, bounds, totalSources, parentJob) { state ->
                    preview = state
                }
            }
            preview = loadedPreviewState
            // Only a Ready result is cached, so a failed or unavailable result is loaded again the
            // next time the area step is entered.
            overviewPreview = loadedPreviewState as? PreviewUiState.Ready
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            PreviewProblemLog.append(null, error)
            preview = PreviewUiState.Failed(error.message ?: strings["error.preview_unknown"])
        }
    }

    // Runs once detail is requested and map sources exist; the reset above clears detailRequested,
    // so new inputs need a new request.
    LaunchedEffect(sourceKey, detailRequested) {
        val mapSources = inputSources.previewSources
        if (!detailRequested || mapSources.isEmpty()) return@LaunchedEffect
        val parentJob = currentCoroutineContext()[Job]
        detailStatus = strings["detail.preparing"]
        try {
            detailSources = withContext(Dispatchers.IO) {
                prepareDetailSources(mapSources, strings, parentJob) { status -> detailStatus = status }
            }
            detailStatus = strings["detail.ready"]
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The status carries the error message, or the exception class name when there is no
            // message.
            detailStatus = strings.invoke("detail.unavailable", error.message ?: error::class.java.simpleName)
            PreviewProblemLog.append(null, error)
        }
    }

    LaunchedEffect(sourceKey, detailSources, requestedDetailBounds) {
        val target = requestedDetailBounds ?: return@LaunchedEffect
        val base = overviewPreview ?: return@LaunchedEffect
        // Waits until there is one prepared source per map source; a change to detailSources
        // restarts this effect.
        if (detailSources.size != inputSources.previewSources.size) return@LaunchedEffect
        // Debounce: a new bounds request within 220 ms restarts the effect and cancels this one
        // during the delay.
        delay(220)
        detailStatus = strings["detail.loading"]
        try {
            val detailDatasets = withContext(Dispatchers.IO) {
                loadDetailDatasets(detailSources, target, selectionUnion)
            }
            // The overview dataset comes first, followed by the detail datasets, all combined
            // against the selection union.
            val combined = PreviewDatasetCombiner.combine(
                preferredBounds = requireNotNull(selectionUnion),
                parts = listOf(base.dataset) + detailDatasets,
            )
            // The render index is rebuilt for the combined data, while overviewPreview stays the
            // plain overview, so each new request merges into the original base rather than into
            // earlier details.
            preview = base.copy(dataset = combined, renderIndex = PreviewRenderIndex.build(combined))
            detailStatus = strings["detail.loaded"]
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            detailStatus = strings.invoke("detail.failed", error.message ?: error::class.java.simpleName)
            PreviewProblemLog.append(null, error)
        }
    }

    // Strings and measurements are provided as composition locals for nested composables, in
    // addition to being passed explicitly.
    CompositionLocalProvider(
        LocalAppStrings provides strings,
        LocalMeasurements provides measurements,
    ) {
        // All state lives here; the content reads it and writes back only through the setter
        // lambdas.
        MapToolsConverterContent(
            strings = strings,
            storageStatus = storageStatus,
            preferences = preferences,
            onPreferencesChange = { preferences = it },
            step = step,
            onStepChange = { step = it },
            furthestStep = furthestStep,
            onFurthestStepChange = { furthestStep = it },
            inputs = inputs,
            onInputsChange = { inputs = it },
            inputErrors = inputErrors,
            onInputErrorsChange = { inputErrors = it },
            inputSources = inputSources,
            fullSelection = wholeWorld,
            areas = areas,
            onAreasChange = { areas = it },
            contents = contents,
            onContentsChange = { contents = it },
            outputs = outputs,
            onOutputsChange = { outputs = it },
            preview = preview,
            detailStatus = detailStatus,
            detailRequested = detailRequested,
            onDetailRequestedChange = { detailRequested = it },
            requestedDetailBounds = requestedDetailBounds,
            onRequestedDetailBoundsChange = { requestedDetailBounds = it },
            selectionUnion = selectionUnion,
            searchableDetailSources = allDetailSources,
            conversion = conversion,
            onConversionChange = { conversion = it },
            exportJob = exportJob,
            onExportJobChange = { exportJob = it },
            scope = scope,
            onChooseInputs = onChooseInputs,
            onChooseArchive = onChooseArchive,
            onChooseOutputBase = onChooseOutputBase,
            onConfirmOverwrite = onConfirmOverwrite,
            onExportCompleted = onExportCompleted,
            onOpenContainingDirectory = onOpenContainingDirectory,
            onOpenExternalLink = onOpenExternalLink,
        )
    }
}

// Identifies an input; the joined keys decide when the preview and the storage estimate are rebuilt.
private fun sourceKeyOf(info: InputFileInfo): String =
    "${info.path}:${info.sizeBytes}"
