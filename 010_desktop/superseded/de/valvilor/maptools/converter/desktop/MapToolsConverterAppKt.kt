/*
 * Holds the state operations of the converter's desktop workflow, each taking the Compose
 * MutableState holders it reads or writes as parameters instead of owning any state. Small read
 * and write helpers wrap the value of each holder, and navigateTo moves the current step while
 * only ever raising the furthest visited step. chooseInputs and chooseArchive run the supplied
 * file chooser and hand its files to addChosenInputs. addChosenInputs inspects the files, rejects
 * failures and duplicates, and appends the rest. It then rewrites the export selection, selected
 * areas, input errors, export state and furthest step, in that order. Language and measurement
 * changes copy the current preferences with one field replaced.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.MapSelectionShape
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Job

/**
 * Reading a MutableState value during composition subscribes that composition to it, and each
 * write below makes its readers recompose.
 */
internal fun readDetailSources(detailSourcesState: MutableState<List<PreviewDetailSource>>): List<PreviewDetailSource> {
    return detailSourcesState.value
}


private fun writeDetailSources(
    detailSourcesState: MutableState<List<PreviewDetailSource>>,
    value: List<PreviewDetailSource>,
) {
    detailSourcesState.value = value
}


private fun readRequestedDetailBounds(requestedDetailBoundsState: MutableState<GeoBounds?>): GeoBounds? {
    return requestedDetailBoundsState.value
}


private fun writeRequestedDetailBounds(requestedDetailBoundsState: MutableState<GeoBounds?>, value: GeoBounds?) {
    requestedDetailBoundsState.value = value
}


private fun readDetailStatus(detailStatusState: MutableState<String?>): String? {
    return detailStatusState.value
}


internal fun writeDetailStatus(detailStatusState: MutableState<String?>, value: String?) {
    detailStatusState.value = value
}


private fun readExportState(exportStateState: MutableState<ExportUiState>): ExportUiState {
    return exportStateState.value
}


internal fun writeExportState(exportStateState: MutableState<ExportUiState>, value: ExportUiState) {
    exportStateState.value = value
}


private fun readExportJob(exportJobState: MutableState<Job?>): Job? {
    return exportJobState.value
}


internal fun writeExportJob(exportJobState: MutableState<Job?>, value: Job?) {
    exportJobState.value = value
}


internal fun navigateTo(
    currentStepState: MutableState<WorkflowStep>,
    furthestVisitedStepState: MutableState<WorkflowStep>,
    step: WorkflowStep,
) {
    writeCurrentStep(currentStepState, step)
    // The furthest step only moves forward, so navigating back to an earlier step changes the
    // current step but keeps later steps recorded as visited.
    if (step.ordinal > readFurthestVisitedStep(furthestVisitedStepState).ordinal) {
        writeFurthestVisitedStep(furthestVisitedStepState, step)
    }
}


// Inspects the chosen files, adds the ones not yet known and adapts the export selection to the resulting sources.
private fun addChosenInputs(
    strings: AppStrings,
    inputFilesState: MutableState<List<InputFileInfo>>,
    exportSelectionState: MutableState<ExportSelection>,
    selectedAreasState: MutableState<List<MapSelectionShape>>,
    inputErrorsState: MutableState<List<InputFileRejection>>,
    exportStateState: MutableState<ExportUiState>,
    furthestVisitedStepState: MutableState<WorkflowStep>,
    chosenFiles: List<File>,
) {
    // An empty choice, such as a cancelled file dialog, returns before any state is touched.
    if (!chosenFiles.isNotEmpty()) {
        return
    }
    // Every chosen file is inspected before filtering, and failures come back as a Result instead
    // of being thrown.
    val inspections = chosenFiles.map { it: File -> inspectInputFile(it, strings) }
    // Paths are made absolute and normalized so that two spellings of one file compare equal. The
    // set is mutable so that files chosen twice in the same batch are caught as well: the second
    // copy gets the duplicate message.
    val existingPaths = buildSet {
        readInputFiles(inputFilesState).mapTo(this) { it: InputFileInfo ->
            val path = Path.of(it.path)
            path.toAbsolutePath().normalize()
        }
    }.toMutableSet()
    // Despite its name, this list collects both inspection failures and duplicates.
    val duplicateRejections = mutableListOf<InputFileRejection>()
    val additions = chosenFiles.zip(inspections).mapNotNull { entry: Pair<File, Result<InputFileInfo>> ->
        val file = entry.component1()
        val inspection = entry.component2()
        val inspected = inspection.getOrNull()
        if (inspected == null) {
            val error = inspection.exceptionOrNull()
            // A failed Result always carries its exception, and InputFileInfo is non-null, so this
            // check cannot throw here.
            val exception = requireNotNull(error)
            duplicateRejections.add(inputFileRejection(file, exception, strings))
            return@mapNotNull null
        }
        val normalizedPath = Path.of(inspected.path).toAbsolutePath().normalize()
        if (!existingPaths.add(normalizedPath)) {
            duplicateRejections.add(
                InputFileRejection(
                    fileName = file.name,
                    path = file.absolutePath,
                    message = strings.get("error.source_duplicate"),
                ),
            )
            return@mapNotNull null
        }
        return@mapNotNull inspected
    }
    // Computed from the list before the write below, so it describes the sources as they were
    // before this batch; the selection rules compare the old and new source sets.
    val existingSources = readInputFiles(inputFilesState).toInputSourceSet()
    val filesAfterAdd = readInputFiles(inputFilesState) + additions
    writeInputFiles(inputFilesState, filesAfterAdd)
    val resultingSources = filesAfterAdd.toInputSourceSet()
    if (additions.any { it: InputFileInfo ->
            it.format == InputFormat.MAPSFORGE_MAP
        }) {
        // This write must come first because the next copy reads filteredPbf back from the state.
        writeExportSelection(exportSelectionState, readExportSelection(exportSelectionState).copy(filteredPbf = false))
    }
    // Each output flag stays on only while the sources still have matching data. It is switched on
    // when that data appears for the first time, otherwise the user's choice is kept. Example:
    // with no map data loaded, adding a PBF gives mapsforgeMap = true && (old || true) = true.
    // Filtered PBF survives only if it was on and every map source, of which there is at least
    // one, is OSM PBF.
    writeExportSelection(
        exportSelectionState = exportSelectionState,
        selection = readExportSelection(exportSelectionState).copy(
            mapsforgeMap = resultingSources.hasMapData &&
                (readExportSelection(exportSelectionState).mapsforgeMap || !existingSources.hasMapData),
            mapsforgePoi = resultingSources.hasPoiData &&
                (readExportSelection(exportSelectionState).mapsforgePoi || !existingSources.hasPoiData),
            filteredPbf = readExportSelection(exportSelectionState).filteredPbf &&
                resultingSources.mapSources.isNotEmpty() &&
                resultingSources.mapSources.all { it: InputFileInfo ->
                    it.format == InputFormat.OSM_PBF
                },
            elevationData = resultingSources.hasElevationData &&
                (readExportSelection(exportSelectionState).elevationData || !existingSources.hasElevationData),
        ),
    )
    // The first POI source, when none was loaded before, forces POI export on and filtered PBF off. The output schema is the opposite
    // of the source's: a V4 source gives V3, and any other source gives V4.
    val newPoi = resultingSources.poiSources.firstOrNull()
    if (newPoi != null && existingSources.poiSources.isEmpty()) {
        // Because no POI source existed before, this first POI source comes from the new
        // additions, and it must carry POI metadata or requireNotNull throws.
        val sourceSchema = requireNotNull(newPoi.mapsforgePoiMetadata).schemaVersion
        writeExportSelection(
            exportSelectionState = exportSelectionState,
            selection = readExportSelection(exportSelectionState).copy(
                mapsforgePoi = true,
                filteredPbf = false,
                poiSchemaVersion = if (sourceSchema == PoiSchemaVersion.V4.metadataVersion) {
                    PoiSchemaVersion.V3
                } else {
                    PoiSchemaVersion.V4
                },
            ),
        )
    }
    // Any change of sources clears the drawn areas. The input errors are replaced by this batch's
    // rejections, so earlier messages disappear.
    writeSelectedAreas(selectedAreasState, emptyList())
    writeInputErrors(inputErrorsState, duplicateRejections)
    writeExportState(exportStateState, ExportUiState.Idle)
    // The furthest step drops back to SOURCE without moving the current step, so later steps count
    // as unvisited again.
    writeFurthestVisitedStep(furthestVisitedStepState, WorkflowStep.SOURCE)
}


/**
 * Files.deleteIfExists does not fail when the path is missing, and its boolean result is dropped
 * here. It still throws an IOException, such as for a non-empty directory.
 */
internal fun deleteIfExists(path: Path) {
    Files.deleteIfExists(path)
}


// Default preferences callback that ignores the change.
private fun ignorePreferences(preferences: AppPreferences) {
}


private fun inputFilePath(info: InputFileInfo): CharSequence {
    return info.path
}


/**
 * Copies the current preferences with only the language replaced before passing them to
 * updatePreferences.
 */
private fun selectLanguage(preferencesState: MutableState<AppPreferences>, language: AppLanguage) {
    updatePreferences(preferencesState, readPreferences(preferencesState).copy(language = language))
}


private fun selectMeasurementSystem(
    preferencesState: MutableState<AppPreferences>,
    measurementSystem: MeasurementSystem,
) {
    updatePreferences(preferencesState, readPreferences(preferencesState).copy(measurementSystem = measurementSystem))
}


/**
 * The chooser callback runs first, and an empty result leaves every state unchanged through the
 * guard in addChosenInputs.
 */
internal fun chooseInputs(
    onChooseInputs: () -> List<File>,
    strings: AppStrings,
    inputFilesState: MutableState<List<InputFileInfo>>,
    exportSelectionState: MutableState<ExportSelection>,
    selectedAreasState: MutableState<List<MapSelectionShape>>,
    inputErrorsState: MutableState<List<InputFileRejection>>,
    exportStateState: MutableState<ExportUiState>,
    furthestVisitedStepState: MutableState<WorkflowStep>,
) {
    addChosenInputs(
        strings,
        inputFilesState,
        exportSelectionState,
        selectedAreasState,
        inputErrorsState,
        exportStateState,
        furthestVisitedStepState,
        onChooseInputs(),
    )
}


/**
 * Apart from the callback it calls, this follows the same path as chooseInputs, so archive picks
 * get the same duplicate checks and selection updates.
 */
internal fun chooseArchive(
    onChooseArchive: () -> List<File>,
    strings: AppStrings,
    inputFilesState: MutableState<List<InputFileInfo>>,
    exportSelectionState: MutableState<ExportSelection>,
    selectedAreasState: MutableState<List<MapSelectionShape>>,
    inputErrorsState: MutableState<List<InputFileRejection>>,
    exportStateState: MutableState<ExportUiState>,
    furthestVisitedStepState: MutableState<WorkflowStep>,
) {
    addChosenInputs(
        strings,
        inputFilesState,
        exportSelectionState,
        selectedAreasState,
        inputErrorsState,
        exportStateState,
        furthestVisitedStepState,
        onChooseArchive(),
    )
}
