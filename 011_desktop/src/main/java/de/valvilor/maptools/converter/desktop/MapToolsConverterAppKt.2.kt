/*
 * Renders the converter window as a workflow header over one step page, chosen from `currentStep`.
 * Each holder is read through a getter helper to supply the pages' values. The callbacks hand the
 * holders themselves to helpers such as `navigateTo`, `chooseInputs` and `startExport`, which can
 * then update the state. Moving between steps always goes through `navigateTo` with both
 * `currentStep` and `furthestVisitedStep`, and the header gets both steps to show progress. The
 * AREA and EXPORT pages need a non-null `combinedBounds`. An export gets `coroutineScope` and the
 * `exportJob` holder, and cancelling acts on whatever Job that holder has.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.MapSelectionShape
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Body of the converter window. All workflow state lives in the caller's remembered MutableState
 * holders, and the step pages only receive values and callbacks.
 */
@Composable
internal fun appContent(
    onOpenExternalLink: (String) -> Unit,
    portableStorageStatus: PortableStorageStatus,
    strings: AppStrings,
    onChooseInputs: () -> List<File>,
    onChooseArchive: () -> List<File>,
    fullSelection: List<MapSelectionShape>,
    inputSourceSet: InputSourceSet,
    combinedBounds: GeoBounds?,
    onChooseReferenceFile: () -> File?,
    searchableDetailSources: List<PreviewDetailSource>,
    onChooseOutputBase: (String) -> File?,
    onConfirmOverwrite: (List<Path>) -> Boolean,
    coroutineScope: CoroutineScope,
    onExportCompleted: (List<Path>) -> Unit,
    onOpenContainingDirectory: (Path) -> Unit,
    currentStep: MutableState<WorkflowStep>,
    furthestVisitedStep: MutableState<WorkflowStep>,
    preferences: MutableState<AppPreferences>,
    inputFiles: MutableState<List<InputFileInfo>>,
    inputErrors: MutableState<List<InputFileRejection>>,
    exportSelection: MutableState<ExportSelection>,
    selectedAreas: MutableState<List<MapSelectionShape>>,
    exportState: MutableState<ExportUiState>,
    previewState: MutableState<PreviewUiState>,
    detailStatus: MutableState<String?>,
    requestedDetailBounds: MutableState<GeoBounds?>,
    detailRequested: MutableState<Boolean>,
    contentSelection: MutableState<ContentSelection>,
    exportJob: MutableState<Job?>,
) {
    // Workflow header, divider and the page of the current workflow step.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header's two steps are read from the same holders that the page switch below reads,
        // so the header and the page are built from the same state.
        val step = getCurrentStep(currentStep)
        val furthestStep = getFurthestVisitedStep(furthestVisitedStep)
        // `remember` has no keys here, so the header gets the same lambda on every recomposition.
        // The lambda keeps the holder objects, not their values, so each call works on the current
        // step state.
        val navigationStep = remember { { target: WorkflowStep -> navigateTo(currentStep, furthestVisitedStep, target) } }
        // The header reads `preferences` twice, once for language and once for the measurement
        // system. Its change callbacks write back through the update helpers, which take the
        // holder.
        WorkflowHeader(
            currentStep = step,
            furthestVisitedStep = furthestStep,
            onStepSelected = navigationStep,
            onOpenExternalLink = onOpenExternalLink,
            language = getPreferences(preferences).language,
            measurementSystem = getPreferences(preferences).measurementSystem,
            onLanguageChange = remember { { language: AppLanguage -> updateLanguage(preferences, language) } },
            onMeasurementSystemChange = remember { { measurementSystem: MeasurementSystem -> updateMeasurementSystem(preferences, measurementSystem) } },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Only the page for the current step is composed. Leaving a step drops that page's
        // composition, while its data stays in the caller's holders.
        when (getCurrentStep(currentStep)) {
            // The chooser and role callbacks are rebuilt only when `strings` or the chooser
            // function changes. Each one also gets the input, selection, area, error and export
            // holders plus `furthestVisitedStep`, so changing the sources can affect all of them.
            // `onConvertWholeFile` is keyed on `fullSelection` and `inputSourceSet`, so
            // `resetAndNext` always gets the current whole-file selection.
            WorkflowStep.SOURCE -> SourceStep(
                inputFiles = getInputFiles(inputFiles),
                inputErrors = getInputErrors(inputErrors),
                portableStorageStatus = portableStorageStatus,
                onChooseInputs = remember(strings, onChooseInputs) { { chooseInputs(onChooseInputs, strings, inputFiles, exportSelection, selectedAreas, inputErrors, exportState, furthestVisitedStep) } },
                onChooseArchive = remember(strings, onChooseArchive) { { chooseArchive(onChooseArchive, strings, inputFiles, exportSelection, selectedAreas, inputErrors, exportState, furthestVisitedStep) } },
                onRemoveInput = remember { { info: InputFileInfo -> updateSources(inputFiles, exportSelection, exportState, selectedAreas, furthestVisitedStep, info) } },
                onGeoTiffRoleChange = remember(strings) { { input, role -> changeGeoTiffRole(strings, inputFiles, exportSelection, inputErrors, selectedAreas, exportState, furthestVisitedStep, input, role) } },
                onNext = remember { { navigateTo(currentStep, furthestVisitedStep, WorkflowStep.AREA) } },
                onConvertWholeFile = remember(fullSelection, inputSourceSet) {
                    { resetAndNext(fullSelection, inputSourceSet, selectedAreas, exportSelection, inputFiles, currentStep, furthestVisitedStep) }
                },
            )
            // `requireNotNull` throws IllegalArgumentException if this page is shown while
            // `combinedBounds` is null. `onNext` moves on to CONTENT only when at least one area
            // is selected, so a click with an empty list does nothing. Map viewport changes pass
            // both bounds and zoom to `setDetailBounds`.
            WorkflowStep.AREA -> AreaSelectionStep(
                inputFiles = getInputFiles(inputFiles),
                combinedBounds = requireNotNull(combinedBounds),
                previewState = getPreviewState(previewState),
                selectedAreas = getSelectedAreas(selectedAreas),
                onAreasChange = remember { { areas: List<MapSelectionShape> -> setSelectedAreas(selectedAreas, areas) } },
                onChooseReferenceFile = onChooseReferenceFile,
                detailStatus = getDetailStatus(detailStatus),
                detailSources = searchableDetailSources,
                onDetailBoundsChange = remember { { bounds: GeoBounds, zoom: Float -> setDetailBounds(requestedDetailBounds, detailRequested, bounds, zoom) } },
                onBack = remember { { navigateTo(currentStep, furthestVisitedStep, WorkflowStep.SOURCE) } },
                onNext = remember { { if (getSelectedAreas(selectedAreas).isNotEmpty()) navigateTo(currentStep, furthestVisitedStep, WorkflowStep.CONTENT) } },
            )
            // `rawPbfOutputAvailable` needs at least one map source, and every map source must be
            // OSM data. For example, two OSM sources give true, one OSM and one other give false,
            // and none give false, because `isNotEmpty` guards against `all` being true on an
            // empty list. `singleOrNull` gives a version only for exactly one map source; with
            // zero or several, or with no mapsforge metadata, it is null.
            WorkflowStep.CONTENT -> ContentStep(
                contentSelection = getContentSelection(contentSelection),
                exportSelection = getExportSelection(exportSelection),
                rawPbfOutputAvailable = inputSourceSet.mapSources.isNotEmpty() && inputSourceSet.mapSources.all { source -> source.format.isOsmData },
                hasMapSource = inputSourceSet.hasMapData,
                hasPoiSource = inputSourceSet.poiSources.isNotEmpty(),
                hasElevationSource = inputSourceSet.hasElevationData,
                hasRasterImageSource = inputSourceSet.hasRasterImageData,
                hasPoiCompanion = inputSourceSet.hasPoiCompanion,
                sourceMapVersion = inputSourceSet.mapSources.singleOrNull()?.mapsforgeMetadata?.fileVersion,
                onContentSelectionChange = remember { { selection: ContentSelection -> setContentSelection(contentSelection, selection) } },
                onExportSelectionChange = remember { { selection: ExportSelection -> changeExportSelection(exportSelection, selection) } },
                onBack = remember { { navigateTo(currentStep, furthestVisitedStep, WorkflowStep.AREA) } },
                onNext = remember { { navigateTo(currentStep, furthestVisitedStep, WorkflowStep.EXPORT) } },
            )
            // `onStartExport` is rebuilt when any plain value or callback it uses changes, while
            // the holders are passed as they are. `onCancelExport` does nothing when `exportJob`
            // holds no Job. This page also throws if `combinedBounds` is null.
            WorkflowStep.EXPORT -> ExportStep(
                inputFiles = getInputFiles(inputFiles),
                sourceBounds = requireNotNull(combinedBounds),
                selectedAreas = getSelectedAreas(selectedAreas),
                contentSelection = getContentSelection(contentSelection),
                exportSelection = getExportSelection(exportSelection),
                exportState = getExportState(exportState),
                onExportSelectionChange = remember { { selection: ExportSelection -> changeExportSelection(exportSelection, selection) } },
                onBack = remember { { navigateTo(currentStep, furthestVisitedStep, WorkflowStep.CONTENT) } },
                onStartExport = remember(fullSelection, strings, onChooseOutputBase, onConfirmOverwrite, coroutineScope, onExportCompleted) {
                    { startExport(fullSelection, strings, onChooseOutputBase, onConfirmOverwrite, coroutineScope, inputFiles, selectedAreas, exportState, exportSelection, onExportCompleted, contentSelection, exportJob) }
                },
                onCancelExport = remember { { getExportJob(exportJob)?.cancel() } },
                onOpenContainingDirectory = onOpenContainingDirectory,
            )
        }
    }
}
