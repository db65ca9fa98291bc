/*
 * Renders the converter's step-by-step workflow as a single column that takes all of its state
 * from the caller as `MutableState` holders, so every change made here is seen by the caller and
 * triggers recomposition. A header always sits on top, and below it `currentStep.value` picks
 * which step screen to show. Each screen's events are passed to helper functions together with the
 * state holders they change. Step changes go through `navigateTo`, which receives both
 * `currentStep` and `furthestVisitedStep`. The export runs in the given `CoroutineScope`, and its
 * job is stored in `exportJob` so that the export screen can cancel it.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.MapSelectionShape
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// The workflow column: the header, then the step that matches the current workflow step.
@Composable
private fun WorkflowColumn(
    onOpenExternalLink: (String) -> Unit,
    portableStorageStatus: PortableStorageStatus,
    strings: AppStrings,
    onChooseInputs: () -> List<File>,
    onChooseArchive: () -> List<File>,
    fullSelection: List<InputFileInfo>,
    inputSourceSet: InputSourceSet,
    combinedBounds: GeoBounds?,
    searchableDetailSources: List<InputFileInfo>,
    onChooseOutputBase: (String) -> Unit,
    onConfirmOverwrite: (Boolean) -> Unit,
    coroutineScope: CoroutineScope,
    onExportCompleted: (String) -> Unit,
    onOpenContainingDirectory: (String) -> Unit,
    currentStep: MutableState<WorkflowStep>,
    furthestVisitedStep: MutableState<WorkflowStep>,
    preferences: MutableState<AppPreferences>,
    inputFiles: MutableState<List<InputFileInfo>>,
    inputErrors: MutableState<List<InputFileRejection>>,
    exportSelection: MutableState<ExportSelection>,
    selectedAreas: MutableState<List<MapSelectionShape>>,
    exportState: MutableState<ExportUiState>,
    previewState: MutableState<PreviewUiState>,
    detailStatus: MutableState<String>,
    requestedDetailBounds: MutableState<GeoBounds?>,
    detailRequested: MutableState<Boolean>,
    contentSelection: MutableState<ContentSelection>,
    exportJob: MutableState<Job?>,
) {
    // `this@Column` refers to this Column's scope, which is later passed into `startExport`.
    Column(Modifier.fillMaxSize()) {
        // The header reads `currentStep`, `furthestVisitedStep` and the preferences directly, so
        // it recomposes whenever any of them changes. Language and measurement changes go to
        // helpers that receive the whole `preferences` holder rather than a copied value.
        WorkflowHeader(
            currentStep = currentStep.value,
            furthestVisitedStep = furthestVisitedStep.value,
            onStepSelected = { step: WorkflowStep -> navigateTo(currentStep, furthestVisitedStep, step) },
            onOpenExternalLink = onOpenExternalLink,
            language = preferences.value.language,
            measurementSystem = preferences.value.measurementSystem,
            onLanguageSelected = { language -> setLanguage(preferences, language) },
            onMeasurementSystemSelected = { measurementSystem -> setMeasurementSystem(preferences, measurementSystem) },
        )
        // The divider separates the header from the step content below it.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // This `when` is used as a statement and is not exhaustive, so any `WorkflowStep` value
        // other than the four handled here would show only the header and the divider.
        when (currentStep.value) {
            // Both file choosers pass the same set of state holders to their helpers, so picking
            // either inputs or an archive updates files, errors, areas, export state and
            // `furthestVisitedStep` in the same way. `onNext` moves to AREA without checking
            // anything here. `onImport` also receives `currentStep`, unlike the other callbacks in
            // this step.
            WorkflowStep.SOURCE -> SourceStep(
                files = inputFiles.value,
                errors = inputErrors.value,
                portableStorageStatus = portableStorageStatus,
                onChooseInputs = {
                    chooseInputs(
                        onChooseInputs, strings, inputFiles, exportSelection, selectedAreas,
                        inputErrors, exportState, furthestVisitedStep,
                    )
                },
                onChooseArchive = {
                    chooseArchive(
                        onChooseArchive, strings, inputFiles, exportSelection, selectedAreas,
                        inputErrors, exportState, furthestVisitedStep,
                    )
                },
                onRemoveFile = { selectedFile ->
                    selectInputFile(inputFiles, exportSelection, exportState, selectedAreas, furthestVisitedStep, selectedFile)
                },
                onNext = { navigateTo(currentStep, furthestVisitedStep, WorkflowStep.AREA) },
                onImport = {
                    resolveSelection(
                        fullSelection, inputSourceSet, selectedAreas, exportSelection, inputFiles,
                        currentStep, furthestVisitedStep,
                    )
                },
            )

            // `requireNotNull` throws `IllegalArgumentException` if this step is composed while
            // `combinedBounds` is null, so AREA must only be reached with known bounds. `onNext`
            // only advances when at least one area is selected: with an empty list, the click does
            // nothing.
            WorkflowStep.AREA -> AreaSelectionStep(
                files = inputFiles.value,
                combinedBounds = requireNotNull(combinedBounds),
                previewState = previewState.value,
                selectedAreas = selectedAreas.value,
                onSelectedAreasChange = { areas -> updateSelectedAreas(selectedAreas, areas) },
                detailStatus = detailStatus.value,
                searchableDetailSources = searchableDetailSources,
                onDetailRequested = { bounds, zoom -> requestDetail(requestedDetailBounds, detailRequested, bounds, zoom) },
                onBack = { navigateTo(currentStep, furthestVisitedStep, WorkflowStep.SOURCE) },
                onNext = {
                    if (selectedAreas.value.isNotEmpty()) navigateTo(currentStep, furthestVisitedStep, WorkflowStep.CONTENT)
                },
            )

            // The `isNotEmpty()` check is needed because `all` returns true on an empty list. For
            // example, no map sources gives false, two PBF sources give true, and PBF plus another
            // format gives false. `singleOrNull` makes `mapsforgeFileVersion` null unless there is
            // exactly one map source, so zero or two sources both give null.
            WorkflowStep.CONTENT -> ContentStep(
                selection = contentSelection.value,
                exportSelection = exportSelection.value,
                // True only when every map source is an OSM PBF file.
                onlyOsmPbfMapSources = inputSourceSet.mapSources.isNotEmpty() &&
                    inputSourceSet.mapSources.all { it.format == InputFormat.OSM_PBF },
                hasMapData = inputSourceSet.hasMapData,
                hasPoiData = inputSourceSet.poiSources.isNotEmpty(),
                hasElevationData = inputSourceSet.hasElevationData,
                hasPoiCompanion = inputSourceSet.hasPoiCompanion,
                mapsforgeFileVersion = inputSourceSet.mapSources.singleOrNull()?.mapsforgeMetadata?.fileVersion,
                onSelectionChanged = { selection -> updateContentSelection(contentSelection, selection) },
                onExportSelectionChanged = { selection -> updateExportSelection(exportSelection, selection) },
                onBack = { navigateTo(currentStep, furthestVisitedStep, WorkflowStep.AREA) },
                onNext = { navigateTo(currentStep, furthestVisitedStep, WorkflowStep.EXPORT) },
            )

            // Like AREA, this step throws if `combinedBounds` is null. `onCancel` only acts when
            // `exportJob` holds a job, and with null it does nothing. Coroutine cancellation is
            // cooperative, so the export stops only at a point where it checks for cancellation.
            WorkflowStep.EXPORT -> ExportStep(
                files = inputFiles.value,
                combinedBounds = requireNotNull(combinedBounds),
                selectedAreas = selectedAreas.value,
                selection = contentSelection.value,
                exportSelection = exportSelection.value,
                state = exportState.value,
                onBack = { navigateTo(currentStep, furthestVisitedStep, WorkflowStep.CONTENT) },
                onExport = {
                    startExport(
                        fullSelection, strings, onChooseOutputBase, onConfirmOverwrite, this@Column,
                        coroutineScope, inputFiles, selectedAreas, exportState, exportSelection,
                        onExportCompleted, contentSelection, exportJob,
                    )
                },
                onCancel = { exportJob.value?.cancel() },
                onRevealInOutput = onOpenContainingDirectory,
            )
        }
    }
}
