/*
 * Holds the desktop workflow's actions as top-level functions that read and write Compose
 * MutableState holders owned by the caller, so each call updates the UI state directly. Adding
 * inputs, changing a GeoTIFF role and removing a source all compare the input sources before and
 * after the change and then re-derive the export flags from that comparison. After a successful
 * change, each of them clears the area selection, resets the export state to Idle and rewinds the
 * furthest visited step to SOURCE. resetAndNext and startExport move the workflow forward: one
 * takes the whole-file shortcut, the other checks and launches the export. Every write to the
 * export selection in this code goes through changeExportSelection.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoTiffRoleSelection
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.MapSelectionShape
import de.valvilor.maptools.converter.core.MapFormatVersion
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.toGeoRegions
import de.valvilor.maptools.converter.core.unionOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Private, and in this code only changeExportSelection calls it, so every stored selection has
 * first passed through withMapToolsPackageDefault.
 */
private fun setExportSelection(
    exportSelection: MutableState<ExportSelection>,
    selection: ExportSelection,
) {
    exportSelection.value = selection
}

internal fun getPreviewState(previewState: MutableState<PreviewUiState>): PreviewUiState = previewState.value

internal fun setPreviewState(
    previewState: MutableState<PreviewUiState>,
    state: PreviewUiState,
) {
    previewState.value = state
}

private fun getPreviewSourceKey(previewSourceKey: MutableState<String>): String = previewSourceKey.value

private fun setPreviewSourceKey(
    previewSourceKey: MutableState<String>,
    key: String,
) {
    previewSourceKey.value = key
}

private fun getOverviewPreview(overviewPreview: MutableState<PreviewUiState.Ready?>): PreviewUiState.Ready? =
    overviewPreview.value

private fun setOverviewPreview(
    overviewPreview: MutableState<PreviewUiState.Ready?>,
    ready: PreviewUiState.Ready?,
) {
    overviewPreview.value = ready
}

private fun getDetailRequested(detailRequested: MutableState<Boolean>): Boolean = detailRequested.value

private fun setDetailRequested(
    detailRequested: MutableState<Boolean>,
    requested: Boolean,
) {
    detailRequested.value = requested
}

internal fun getDetailSources(detailSources: MutableState<List<PreviewDetailSource>>): List<PreviewDetailSource> =
    detailSources.value

private fun setDetailSources(
    detailSources: MutableState<List<PreviewDetailSource>>,
    sources: List<PreviewDetailSource>,
) {
    detailSources.value = sources
}

private fun getRequestedDetailBounds(requestedDetailBounds: MutableState<GeoBounds?>): GeoBounds? =
    requestedDetailBounds.value

private fun setRequestedDetailBounds(
    requestedDetailBounds: MutableState<GeoBounds?>,
    bounds: GeoBounds?,
) {
    requestedDetailBounds.value = bounds
}

internal fun getDetailStatus(detailStatus: MutableState<String?>): String? = detailStatus.value

internal fun setDetailStatus(
    detailStatus: MutableState<String?>,
    status: String?,
) {
    detailStatus.value = status
}

internal fun getExportState(exportState: MutableState<ExportUiState>): ExportUiState = exportState.value

internal fun setExportState(
    exportState: MutableState<ExportUiState>,
    state: ExportUiState,
) {
    exportState.value = state
}

internal fun getExportJob(exportJob: MutableState<Job?>): Job? = exportJob.value

internal fun setExportJob(
    exportJob: MutableState<Job?>,
    job: Job?,
) {
    exportJob.value = job
}

internal fun changeExportSelection(
    exportSelection: MutableState<ExportSelection>,
    updated: ExportSelection,
) {
    val previous = exportSelection.value
    // The new selection is combined with the one it replaces before it is stored, so
    // withMapToolsPackageDefault can react to the transition and not just to the new value.
    setExportSelection(exportSelection, updated.withMapToolsPackageDefault(previous))
}

/**
 * The current step can move in either direction, but the furthest step only advances by enum
 * ordinal. Example: with the furthest step at ordinal 3, moving to ordinal 1 changes only the
 * current step.
 */
internal fun navigateTo(
    currentStep: MutableState<WorkflowStep>,
    furthestVisitedStep: MutableState<WorkflowStep>,
    step: WorkflowStep,
) {
    setCurrentStep(currentStep, step)
    if (step.ordinal > getFurthestVisitedStep(furthestVisitedStep).ordinal) {
        setFurthestVisitedStep(furthestVisitedStep, step)
    }
}

internal fun addChosenInputs(
    strings: AppStrings,
    inputFiles: MutableState<List<InputFileInfo>>,
    exportSelection: MutableState<ExportSelection>,
    selectedAreas: MutableState<List<MapSelectionShape>>,
    inputErrors: MutableState<List<InputFileRejection>>,
    exportState: MutableState<ExportUiState>,
    furthestVisitedStep: MutableState<WorkflowStep>,
    chosen: List<File>,
) {
    // An empty choice returns before any state is touched, so the queue, errors, area selection
    // and export state all stay as they were.
    if (chosen.isEmpty()) return
    // Every chosen file is inspected before the queue changes, and each result keeps either the
    // parsed info or the exception.
    val fileResults = chosen.map { file -> file to inspectInputFile(file, strings) }
    // Paths are made absolute and normalized so that two spellings of one file compare equal. The
    // same set also collects this batch's additions, so a file chosen twice in one pick is
    // accepted once and rejected the second time.
    val knownPaths = inputFiles.value.mapTo(HashSet()) { Path.of(it.path).toAbsolutePath().normalize() }
    val acceptedAdditions = mutableListOf<InputFileInfo>()
    val rejections = mutableListOf<InputFileRejection>()
    fileResults.forEach { (file, result) ->
        val input = result.getOrNull()
        if (input == null) {
            // A null info means inspection failed, so the Result must carry an exception and
            // requireNotNull cannot throw here.
            rejections += inputFileRejection(file, requireNotNull(result.exceptionOrNull()), strings)
        } else if (!knownPaths.add(Path.of(input.path).toAbsolutePath().normalize())) {
            // Set.add returns false when the normalized path is already queued or was already
            // accepted earlier in this batch, and that case becomes a duplicate rejection.
            rejections +=
                InputFileRejection(
                    fileName = file.name,
                    path = file.absolutePath,
                    reason = strings.get("error.source_duplicate"),
                )
        } else {
            acceptedAdditions += input
        }
    }
    // The before-state must be captured before the list is appended, because the flag rules below
    // switch on an output type only when it is newly appearing.
    val previousSources = inputFiles.value.toInputSourceSet()
    setInputFiles(inputFiles, inputFiles.value + acceptedAdditions)
    val resultingSources = inputFiles.value.toInputSourceSet()
    // A newly added Mapsforge map turns filtered PBF off first, and the general update below then
    // reads this already lowered value.
    if (acceptedAdditions.any { it.format == InputFormat.MAPSFORGE_MAP }) {
        changeExportSelection(
            exportSelection,
            exportSelection.value.copy(
                filteredPbf = false,
            ),
        )
    }
    // Each flag stays on only if its data type still exists, and it is switched on when the type
    // was absent before. Example: with no elevation source and elevationData false, adding one
    // gives true; if elevation already existed and the user had turned it off, it stays false.
    // filteredPbf is never switched on here and survives only while every map source is OSM data.
    changeExportSelection(
        exportSelection,
        exportSelection.value.copy(
            mapsforgeMap = resultingSources.hasMapData && (exportSelection.value.mapsforgeMap || !previousSources.hasMapData),
            mapsforgePoi = resultingSources.hasPoiData && (exportSelection.value.mapsforgePoi || !previousSources.hasPoiData),
            filteredPbf =
                exportSelection.value.filteredPbf &&
                    resultingSources.mapSources.isNotEmpty() &&
                    resultingSources.mapSources.all { it.format.isOsmData },
            elevationData = resultingSources.hasElevationData && (exportSelection.value.elevationData || !previousSources.hasElevationData),
            rasterImage = resultingSources.hasRasterImageData && (exportSelection.value.rasterImage || !previousSources.hasRasterImageData),
        ),
    )

    // With the first POI source added, enable the POI export and target the schema the source does not use.
    resultingSources.poiSources.firstOrNull()?.takeIf { previousSources.poiSources.isEmpty() }?.let { poi ->
        val metadata = requireNotNull(poi.mapsforgePoiMetadata)
        // This runs after the general update and forces the POI export on. Only
        // the first POI source decides the schema, and a POI source without metadata throws here.
        changeExportSelection(
            exportSelection,
            exportSelection.value.copy(
                mapsforgePoi = true,
                filteredPbf = false,
                poiSchemaVersion =
                    if (metadata.schemaVersion == PoiSchemaVersion.V4.metadataVersion) {
                        // Worked case: a source whose metadata version equals V4's gives a V3
                        // target; a V3 source, or any other version value, gives V4.
                        PoiSchemaVersion.V3
                    } else {
                        PoiSchemaVersion.V4
                    },
            ),
        )
    }
    // Areas drawn for the old source set are discarded. The furthest step is assigned directly
    // rather than through navigateTo, so it can move backwards and force the later steps to be
    // visited again.
    setSelectedAreas(selectedAreas, emptyList())
    setInputErrors(inputErrors, rejections)
    setExportState(exportState, ExportUiState.Idle)
    setFurthestVisitedStep(furthestVisitedStep, WorkflowStep.SOURCE)
}

/**
 * Applies an explicit role decision to one GeoTIFF source that is still queued.
 */
internal fun changeGeoTiffRole(
    strings: AppStrings,
    inputFiles: MutableState<List<InputFileInfo>>,
    exportSelection: MutableState<ExportSelection>,
    inputErrors: MutableState<List<InputFileRejection>>,
    selectedAreas: MutableState<List<MapSelectionShape>>,
    exportState: MutableState<ExportUiState>,
    furthestVisitedStep: MutableState<WorkflowStep>,
    input: InputFileInfo,
    role: GeoTiffRoleSelection,
) {
    // The file at processingPath is inspected again with the chosen role. On failure the queue and
    // export flags stay untouched, and the error list is replaced by a single rejection that uses
    // the exception message or a generic text.
    inspectInputFile(File(input.processingPath), strings, role).fold(
        onSuccess = { replacement ->
            val previousSources = inputFiles.value.toInputSourceSet()
            // Preserve the queue position and the original source identity of the entry.
            setInputFiles(
                inputFiles,
                inputFiles.value.map { current ->
                    if (current.path == input.path) {
                        // Format, metadata and role come from the new inspection, while these four
                        // fields are taken from the old entry so that path comparisons and later
                        // removal still match.
                        replacement.copy(
                            path = input.path,
                            name = input.name,
                            sizeBytes = input.sizeBytes,
                            processingPath = input.processingPath,
                        )
                    } else {
                        current
                    }
                },
            )
            val resultingSources = inputFiles.value.toInputSourceSet()
            // Optional outputs keep their selection while their data type still exists.
            changeExportSelection(
                exportSelection,
                exportSelection.value.copy(
                    elevationData =
                        resultingSources.hasElevationData && (
                            exportSelection.value.elevationData || !previousSources.hasElevationData
                        ),
                    rasterImage =
                        resultingSources.hasRasterImageData && (
                            exportSelection.value.rasterImage || !previousSources.hasRasterImageData
                        ),
                ),
            )
            setInputErrors(inputErrors, emptyList())
            setSelectedAreas(selectedAreas, emptyList())
            setExportState(exportState, ExportUiState.Idle)
            setFurthestVisitedStep(furthestVisitedStep, WorkflowStep.SOURCE)
        },
        onFailure = { thrown ->
            setInputErrors(
                inputErrors,
                listOf(
                    InputFileRejection(
                        fileName = input.name,
                        path = input.path,
                        reason = thrown.message ?: strings.get("error.file_unreadable"),
                    ),
                ),
            )
        },
    )
}

/**
 * The boolean result is discarded, so a missing file is not an error, but other I/O failures
 * propagate as exceptions to the caller.
 */
internal fun deleteIfExists(path: Path) {
    Files.deleteIfExists(path)
}

/**
 * Joins the three parts with colons, so a change in any of them gives a different string.
 */
private fun InputFileInfo.describeInputFile(): String =
    "$path:$format:$geoTiffRoleSelection"

/**
 * The getters and setters from here on go through extension properties on the state holders rather
 * than through value.
 */
internal fun getCurrentStep(currentStep: MutableState<WorkflowStep>): WorkflowStep = currentStep.currentStep

internal fun setCurrentStep(
    currentStep: MutableState<WorkflowStep>,
    step: WorkflowStep,
) {
    currentStep.currentStep = step
}

internal fun getFurthestVisitedStep(furthestVisitedStep: MutableState<WorkflowStep>): WorkflowStep =
    furthestVisitedStep.furthestVisitedStep

/**
 * Unlike navigateTo, this setter has no ordinal check, which the source-changing functions rely on
 * to rewind the workflow to SOURCE.
 */
internal fun setFurthestVisitedStep(
    furthestVisitedStep: MutableState<WorkflowStep>,
    step: WorkflowStep,
) {
    furthestVisitedStep.furthestVisitedStep = step
}

internal fun getPreferences(preferences: MutableState<AppPreferences>): AppPreferences = preferences.preferences

internal fun updateLanguage(
    preferences: MutableState<AppPreferences>,
    language: AppLanguage,
) {
    // Only the language changes in the copy; the measurement system and other preferences are
    // carried over, and storing them is left to updatePreferences.
    preferences.updatePreferences(preferences.preferences.copy(language = language))
}

internal fun updateMeasurementSystem(
    preferences: MutableState<AppPreferences>,
    measurementSystem: MeasurementSystem,
) {
    // The same copy-and-store path as updateLanguage, changing only the measurement system.
    preferences.updatePreferences(preferences.preferences.copy(measurementSystem = measurementSystem))
}

internal fun getInputFiles(inputFiles: MutableState<List<InputFileInfo>>): List<InputFileInfo> = inputFiles.inputFiles

internal fun setInputFiles(
    inputFiles: MutableState<List<InputFileInfo>>,
    files: List<InputFileInfo>,
) {
    inputFiles.inputFiles = files
}

internal fun getInputErrors(inputErrors: MutableState<List<InputFileRejection>>): List<InputFileRejection> =
    inputErrors.inputErrors

internal fun setInputErrors(
    inputErrors: MutableState<List<InputFileRejection>>,
    errors: List<InputFileRejection>,
) {
    inputErrors.inputErrors = errors
}

internal fun getSelectedAreas(selectedAreas: MutableState<List<MapSelectionShape>>): List<MapSelectionShape> =
    selectedAreas.selectedAreas

internal fun setSelectedAreas(
    selectedAreas: MutableState<List<MapSelectionShape>>,
    areas: List<MapSelectionShape>,
) {
    selectedAreas.selectedAreas = areas
}

internal fun getContentSelection(contentSelection: MutableState<ContentSelection>): ContentSelection =
    contentSelection.contentSelection

internal fun setContentSelection(
    contentSelection: MutableState<ContentSelection>,
    selection: ContentSelection,
) {
    contentSelection.contentSelection = selection
}

internal fun getExportSelection(exportSelection: MutableState<ExportSelection>): ExportSelection =
    exportSelection.exportSelection

/**
 * A new detail area on the map: remembered, and detail loading is requested. The zoom is not used.
 */
internal fun setDetailBounds(
    requestedDetailBounds: MutableState<GeoBounds?>,
    detailRequested: MutableState<Boolean>,
    bounds: GeoBounds,
    zoom: Float,
) {
    setRequestedDetailBounds(requestedDetailBounds, bounds)
    setDetailRequested(detailRequested, true)
}

internal fun chooseInputs(
    onChooseInputs: () -> List<File>,
    strings: AppStrings,
    inputFiles: MutableState<List<InputFileInfo>>,
    exportSelection: MutableState<ExportSelection>,
    selectedAreas: MutableState<List<MapSelectionShape>>,
    inputErrors: MutableState<List<InputFileRejection>>,
    exportState: MutableState<ExportUiState>,
    furthestVisitedStep: MutableState<WorkflowStep>,
) {
    // The chooser callback runs synchronously on the caller's thread, and its list, which may be
    // empty, goes straight to addChosenInputs.
    addChosenInputs(strings, inputFiles, exportSelection, selectedAreas, inputErrors, exportState, furthestVisitedStep, onChooseInputs())
}

internal fun chooseArchive(
    onChooseArchive: () -> List<File>,
    strings: AppStrings,
    inputFiles: MutableState<List<InputFileInfo>>,
    exportSelection: MutableState<ExportSelection>,
    selectedAreas: MutableState<List<MapSelectionShape>>,
    inputErrors: MutableState<List<InputFileRejection>>,
    exportState: MutableState<ExportUiState>,
    furthestVisitedStep: MutableState<WorkflowStep>,
) {
    // Identical to chooseInputs apart from the callback, so archive picks follow the same
    // duplicate, rejection and flag rules.
    addChosenInputs(strings, inputFiles, exportSelection, selectedAreas, inputErrors, exportState, furthestVisitedStep, onChooseArchive())
}

/**
 * Removing a file narrows the export flags to what the remaining sources can still supply. It also
 * discards the area selection and rewinds the furthest visited step to SOURCE.
 */
internal fun updateSources(
    inputFiles: MutableState<List<InputFileInfo>>,
    exportSelection: MutableState<ExportSelection>,
    exportState: MutableState<ExportUiState>,
    selectedAreas: MutableState<List<MapSelectionShape>>,
    furthestVisitedStep: MutableState<WorkflowStep>,
    removed: InputFileInfo,
) {
    // Every entry whose path equals the removed path is dropped, and the remaining order is kept.
    setInputFiles(inputFiles, inputFiles.value.filterNot { it.path == removed.path })
    val sources = inputFiles.value.toInputSourceSet()
    val selection = exportSelection.value
    // Flags can only turn off here; each flag is ANDed with its data type still being present.
    // Example: removing the last elevation source sets elevationData false, and adding one again
    // later turns it back on, because addChosenInputs then sees elevation as newly appearing.
    changeExportSelection(
        exportSelection,
        selection.copy(
            mapsforgeMap = selection.mapsforgeMap && sources.hasMapData,
            mapsforgePoi = selection.mapsforgePoi && sources.hasPoiData,
            filteredPbf = selection.filteredPbf && sources.mapSources.isNotEmpty() && sources.mapSources.all { it.format.isOsmData },
            elevationData = selection.elevationData && sources.hasElevationData,
            rasterImage = selection.rasterImage && sources.hasRasterImageData,
        ),
    )
    // A removal invalidates earlier export results and drawn areas, so both are reset, and the
    // workflow goes back to the source step.
    setExportState(exportState, ExportUiState.Idle)
    setSelectedAreas(selectedAreas, emptyList())
    setFurthestVisitedStep(furthestVisitedStep, WorkflowStep.SOURCE)
}

/**
 * Converts the whole files: the full selection is taken and the area step is skipped.
 */
internal fun resetAndNext(
    fullSelection: List<MapSelectionShape>,
    sources: InputSourceSet,
    selectedAreas: MutableState<List<MapSelectionShape>>,
    exportSelection: MutableState<ExportSelection>,
    inputFiles: MutableState<List<InputFileInfo>>,
    currentStep: MutableState<WorkflowStep>,
    furthestVisitedStep: MutableState<WorkflowStep>,
) {
    // Storing the very list that startExport later compares against is what makes its
    // fullFileSelection check true.
    setSelectedAreas(selectedAreas, fullSelection)
    if (!sources.hasMapData) {
        // Without map data, the map and filtered PBF outputs are switched off.
        changeExportSelection(
            exportSelection,
            exportSelection.value.copy(
                mapsforgeMap = false,
                mapsforgePoi = sources.hasPoiData,
                filteredPbf = false,
                elevationData = sources.hasElevationData,
                rasterImage = sources.hasRasterImageData,
            ),
        )
    } else {
        // Only a single input with Mapsforge metadata changes the version: a V5 source is offered
        // as V4 and any other version as V5.
        inputFiles.value.singleOrNull()?.mapsforgeMetadata?.let { metadata ->
            val version = if (metadata.fileVersion == MapFormatVersion.V5.metadataVersion) MapFormatVersion.V4 else MapFormatVersion.V5
            changeExportSelection(exportSelection, exportSelection.value.copy(mapFormatVersion = version))
        }
    }
    // The current step ends on CONTENT, and the furthest step is raised to at least CONTENT by
    // ordinal.
    navigateTo(currentStep, furthestVisitedStep, WorkflowStep.AREA)
    navigateTo(currentStep, furthestVisitedStep, WorkflowStep.CONTENT)
}

/**
 * Asks for the output base, checks the targets against the sources, confirms overwriting and then
 * runs the export in the window's coroutine scope.
 */
internal fun startExport(
    fullSelection: List<MapSelectionShape>,
    strings: AppStrings,
    onChooseOutputBase: (String) -> File?,
    onConfirmOverwrite: (List<Path>) -> Boolean,
    coroutineScope: CoroutineScope,
    inputFiles: MutableState<List<InputFileInfo>>,
    selectedAreas: MutableState<List<MapSelectionShape>>,
    exportState: MutableState<ExportUiState>,
    exportSelection: MutableState<ExportSelection>,
    onExportCompleted: (List<Path>) -> Unit,
    contentSelection: MutableState<ContentSelection>,
    exportJob: MutableState<Job?>,
) {
    val sources = inputFiles.value
    val sourceSet = sources.toInputSourceSet()
    val areas = selectedAreas.value
    // With no areas, or with a previous job still active, it returns silently, so a second start
    // while running launches nothing.
    if (areas.isEmpty() || getExportJob(exportJob)?.isActive == true) return
    val fullFileSelection = areas == fullSelection
    // Only sources that report bounds take part. If none do, the union is null and the function
    // returns without setting any state.
    val sourceBounds = sourceSet.selectionSources.mapNotNull { it.bounds }.unionOrNull() ?: return
    // The space check uses the summed size of all queued inputs, and a shortfall is reported as a
    // Failed state before any dialog is shown.
    val storage = PlatformDirectories.conversionStorageStatus(sources.sumOf { it.sizeBytes })
    if (!storage.hasEnoughSpace) {
        setExportState(exportState, ExportUiState.Failed(storage.insufficientSpaceMessage(strings)))
        return
    }
    val geographicAreas = areas.toGeoRegions(sourceBounds)
    // The areas are turned into regions against the source bounds; requireNotNull throws if that
    // yields no regions.
    val geographicBounds = requireNotNull(geographicAreas.map { it.bounds }.unionOrNull())
    // Naming priority: the only map source, else the first POI source, else the only elevation or
    // only raster source, else "maptools". Example: two map sources and one POI file give the POI
    // file's name, because singleOrNull returns null for two entries.
    val suggestedName = (
        sourceSet.mapSources.singleOrNull() ?: sourceSet.poiSources.firstOrNull()
            ?: sourceSet.elevationSources.singleOrNull() ?: sourceSet.rasterImageSources.singleOrNull()
        )?.let { sourceNameWithoutKnownExtension(it.name) } ?: "maptools"
    // The selection is read once, so the suggested name, the targets and the later conflict checks
    // all use the same snapshot.
    val selection = exportSelection.value
    // A null from the chooser ends the export with no state change.
    val chosen = onChooseOutputBase(ExportTargets.suggestedBaseName(suggestedName, fullFileSelection, selection)) ?: return
    val targets = ExportTargets.fromSelectedBase(chosen.toPath(), selection)
    // Checked before the overwrite prompt, so an input file is never offered for deletion.
    val sourceConflicts = targets.sourceConflicts(sources.map { Path.of(it.path) })
    // The failure message lists only the file names of the conflicting targets, joined by commas.
    if (sourceConflicts.isNotEmpty()) {
        setExportState(
            exportState,
            ExportUiState.Failed(strings("error.output_equals_source", sourceConflicts.joinToString { it.fileName.toString() })),
        )
        return
    }
    // Only targets that already exist are shown for confirmation; declining returns without
    // deleting anything.
    val existingTargets = targets.all.filter(Files::exists)
    if (existingTargets.isNotEmpty()) {
        if (!onConfirmOverwrite(existingTargets)) return
        // Deletion stops at the first failure. Targets deleted before it stay deleted, and the
        // failure message falls back to a generic text when the exception has none.
        val deletion = runCatching { existingTargets.forEach(::deleteExportTarget) }
        deletion.exceptionOrNull()?.let { failure ->
            setExportState(
                exportState,
                ExportUiState.Failed(strings("error.replace_target", failure.message ?: strings["dialog.unknown_error"])),
            )
            return
        }
    }
    // Running is set before the coroutine starts, so the UI shows progress even before the worker
    // reports anything.
    setExportState(exportState, ExportUiState.Running(strings["progress.worker_starting"]))
    // Storing the job is what lets the isActive guard above reject overlapping starts.
    // runMapExport also receives the holder itself.
    setExportJob(
        exportJob,
        coroutineScope.launch {
            // Sources, areas and targets are passed as values captured above, while the content
            // selection, export selection and export state are passed as live holders.
            runMapExport(
                targets = targets,
                companionPoiSources = sourceSet.poiSources,
                mapSources = sourceSet.mapSources,
                fullFileSelection = fullFileSelection,
                strings = strings,
                onExportCompleted = onExportCompleted,
                geographicAreas = geographicAreas,
                exportState = exportState,
                geographicBounds = geographicBounds,
                contentSelection = contentSelection,
                exportSelection = exportSelection,
                elevationSources = sourceSet.elevationSources,
                rasterImageSources = sourceSet.rasterImageSources,
                exportJob = exportJob,
            )
        },
    )
}

/** Identifies one input for the preview effects: a new path, format or GeoTIFF role gives a new key. */
internal fun inputSourceKey(info: InputFileInfo): String = info.describeInputFile()
