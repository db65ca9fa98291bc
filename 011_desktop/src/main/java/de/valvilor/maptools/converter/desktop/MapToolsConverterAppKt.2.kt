package de.valvilor.maptools.converter.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFileInfo
import kotlinx.coroutines.Job

/**
 * Root of the converter window. All workflow state lives here in remembered MutableState holders,
 * and the step pages only receive values and callbacks.
 */
@Composable
private fun MapToolsConverterApp(
    onChooseInputs: () -> Unit,
    onChooseArchive: () -> Unit,
    onChooseReferenceFile: () -> Unit,
    onChooseOutputBase: (String) -> Unit,
    onConfirmOverwrite: (Boolean) -> Boolean,
    onExportCompleted: (String) -> Unit,
    onOpenContainingDirectory: (String) -> Unit,
    onOpenExternalLink: (String) -> Unit,
    portableStorageStatus: PortableStorageStatus,
) {
    // Coroutines launched in this scope, such as the export job, are cancelled when this
    // composable leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    val inputFiles = remember { mutableStateOf(emptyList<InputFileInfo>()) }
    val preferences = remember { mutableStateOf(AppPreferences.Default) }
    val currentStep = remember { mutableStateOf(WorkflowStep.SOURCE) }
    // This is kept apart from currentStep so the header knows how far the user has got, not just
    // which page is open.
    val furthestVisitedStep = remember { mutableStateOf(WorkflowStep.SOURCE) }
    val inputErrors = remember { mutableStateOf(emptyList<String>()) }
    val exportSelection = remember { mutableStateOf(ExportSelection()) }
    val selectedAreas = remember { mutableStateOf(emptyList<GeoBounds>()) }
    val previewState = remember { mutableStateOf(PreviewUiState()) }
    val detailStatus = remember { mutableStateOf("") }
    val requestedDetailBounds = remember { mutableStateOf<GeoBounds?>(null) }
    val detailRequested = remember { mutableStateOf(false) }
    val contentSelection = remember { mutableStateOf(ContentSelection()) }
    val exportState = remember { mutableStateOf(ExportUiState()) }
    val exportJob = remember { mutableStateOf<Job?>(null) }
    // Strings follow the current language. Callbacks that build messages are keyed on strings, so
    // a language change gives them the new texts.
    val strings = readPreferences(preferences).language.strings
    // The source set is rebuilt only when the input file list changes (compared by equality). The
    // full selection, bounds and detail sources below are derived from it, so they refresh
    // together.
    val inputSourceSet = remember(readInputFiles(inputFiles)) { InputSourceSet.from(readInputFiles(inputFiles)) }
    val fullSelection = remember(inputSourceSet) { inputSourceSet.fullSelection() }
    val combinedBounds = remember(inputSourceSet) { inputSourceSet.combinedBounds }
    val searchableDetailSources = remember(inputSourceSet, combinedBounds) {
        inputSourceSet.detailSources(combinedBounds)
    }
    // Workflow header, divider and the page of the current workflow step.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val step = readCurrentStep(currentStep)
        val furthestStep = readFurthestVisitedStep(furthestVisitedStep)
        // No keys are needed because the lambda only captures MutableState holders, which are the
        // same objects for the whole composition.
        val navigationStep = remember { { target: WorkflowStep -> navigateTo(currentStep, furthestVisitedStep, target) } }
        WorkflowHeader(
            currentStep = step,
            furthestVisitedStep = furthestStep,
            onStepSelected = navigationStep,
            onOpenExternalLink = onOpenExternalLink,
            language = readPreferences(preferences).language,
            measurementSystem = readPreferences(preferences).measurementSystem,
            onLanguageChange = remember { { language: AppLanguage -> updateLanguage(preferences, language) } },
            onMeasurementSystemChange = remember { { measurementSystem: MeasurementSystem -> updateMeasurementSystem(preferences, measurementSystem) } },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        when (readCurrentStep(currentStep)) {
            // Input callbacks also receive the selection, area, error and export state so they can
            // update those when the sources change. The sample option resets the selection and
            // moves on to the area step.
            WorkflowStep.SOURCE -> SourceStep(
                inputFiles = readInputFiles(inputFiles),
                inputErrors = readInputErrors(inputErrors),
                portableStorageStatus = portableStorageStatus,
                onChooseInputs = remember(strings, onChooseInputs) { { chooseInputs(onChooseInputs, strings, inputFiles, exportSelection, selectedAreas, inputErrors, exportState, furthestVisitedStep) } },
                onChooseArchive = remember(strings, onChooseArchive) { { chooseArchive(onChooseArchive, strings, inputFiles, exportSelection, selectedAreas, inputErrors, exportState, furthestVisitedStep) } },
                onDropInputFile = remember { { info: InputFileInfo -> addInputFile(inputFiles, exportSelection, exportState, selectedAreas, furthestVisitedStep, info) } },
                onRemoveSource = remember(strings) { { first, second -> updateSources(strings, inputFiles, exportSelection, inputErrors, selectedAreas, exportState, furthestVisitedStep, first, second) } },
                onNext = remember { { navigateTo(currentStep, furthestVisitedStep, WorkflowStep.AREA) } },
                onSampleSelected = remember(fullSelection, inputSourceSet) {
                    { resetAndNext(fullSelection, inputSourceSet, selectedAreas, exportSelection, inputFiles, currentStep, furthestVisitedStep) }
                },
            )
            // The area and export pages need non-null combinedBounds, and requireNotNull throws
            // otherwise. Moving on to content happens only when at least one area is selected.
            WorkflowStep.AREA -> AreaSelectionStep(
                inputFiles = readInputFiles(inputFiles),
                combinedBounds = requireNotNull(combinedBounds),
                previewState = readPreviewState(previewState),
                selectedAreas = readSelectedAreas(selectedAreas),
                onAreasChange = remember { { areas: List<GeoBounds> -> updateSelectedAreas(selectedAreas, areas) } },
                onChooseReferenceFile = onChooseReferenceFile,
                detailStatus = readDetailStatus(detailStatus),
                detailSources = searchableDetailSources,
                onDetailBoundsChange = remember { { bounds: GeoBounds, zoom: Float -> updateDetailBounds(requestedDetailBounds, detailRequested, bounds, zoom) } },
                onBack = remember { { navigateTo(currentStep, furthestVisitedStep, WorkflowStep.SOURCE) } },
                onNext = remember { { if (readSelectedAreas(selectedAreas).isNotEmpty()) navigateTo(currentStep, furthestVisitedStep, WorkflowStep.CONTENT) } },
            )
            // The isNotEmpty check matters because all() is true on an empty list; without it, no
            // map sources would count as OSM data. A Mapsforge version is offered only for exactly
            // one map source, since singleOrNull gives null for zero or several.
            WorkflowStep.CONTENT -> ContentStep(
                contentSelection = readContentSelection(contentSelection),
                exportSelection = readExportSelection(exportSelection),
                hasOsmMapData = inputSourceSet.mapSources.isNotEmpty() && inputSourceSet.mapSources.all { source -> source.format.isOsmData },
                hasMapData = inputSourceSet.hasMapData,
                hasPoiData = inputSourceSet.poiSources.isNotEmpty(),
                hasElevationData = inputSourceSet.hasElevationData,
                hasRasterImageData = inputSourceSet.hasRasterImageData,
                hasPoiCompanion = inputSourceSet.hasPoiCompanion,
                availableMapsforgeVersion = inputSourceSet.mapSources.singleOrNull()?.mapsforgeMetadata?.fileVersion,
                onContentSelectionChange = remember { { selection: ContentSelection -> updateContentSelection(contentSelection, selection) } },
                onExportSelectionChange = remember { { selection: ExportSelection -> updateExportSelection(exportSelection, selection) } },
                onBack = remember { { navigateTo(currentStep, furthestVisitedStep, WorkflowStep.AREA) } },
                onNext = remember { { navigateTo(currentStep, furthestVisitedStep, WorkflowStep.EXPORT) } },
            )
            // The export callback is re-created when its keys change, so it always uses the
            // current strings and host callbacks. Cancel reads the job when clicked and does
            // nothing if no export was started.
            WorkflowStep.EXPORT -> ExportStep(
                inputFiles = readInputFiles(inputFiles),
                combinedBounds = requireNotNull(combinedBounds),
                selectedAreas = readSelectedAreas(selectedAreas),
                contentSelection = readContentSelection(contentSelection),
                exportSelection = readExportSelection(exportSelection),
                exportState = readExportState(exportState),
                onExportSelectionChange = remember { { selection: ExportSelection -> updateExportSelection(exportSelection, selection) } },
                onBack = remember { { navigateTo(currentStep, furthestVisitedStep, WorkflowStep.CONTENT) } },
                onExport = remember(fullSelection, strings, onChooseOutputBase, onConfirmOverwrite, this, coroutineScope, onExportCompleted) {
                    { startExport(fullSelection, strings, onChooseOutputBase, onConfirmOverwrite, this, coroutineScope, inputFiles, selectedAreas, exportState, exportSelection, onExportCompleted, contentSelection, exportJob) }
                },
                onCancel = remember { { readExportJob(exportJob)?.cancel() } },
                onOpenOutput = onOpenContainingDirectory,
            )
        }
    }
}
