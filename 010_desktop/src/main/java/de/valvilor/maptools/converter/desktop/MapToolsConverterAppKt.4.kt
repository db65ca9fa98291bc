/*
 * Builds the outer shell of the converter's desktop UI. MapToolsConverterAppContent applies
 * MapToolsConverterTheme, appSurface places a full-size Material surface inside it, and appContent
 * receives the same callbacks and state holders unchanged. The state holders are MutableState
 * objects owned by the caller, and each layer passes along the same references, so a write made
 * further down is read by the caller on its next recomposition. A separate helper turns a preview
 * source failure into a one-line summary taken from the deepest exception in its cause chain.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
 * Gives the whole app a themed background and content color, then forwards every callback and
 * state holder to appContent unchanged. Adding a parameter means threading it through MapToolsConverterAppContent,
 * this function and appContent.
 */
@Composable
private fun appSurface(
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
    // fillMaxSize stretches the surface over all the space its parent gives it, so its background
    // covers the whole window area rather than only the area the content measures. A Material3
    // Surface draws its default color from the MaterialTheme in scope and sets a matching content
    // color for the text and icons inside it.
    Surface(modifier = Modifier.fillMaxSize()) {
        // Each argument goes through under its own name, so a renamed or reordered parameter in
        // appContent only has to change here. The MutableState references are passed as they are,
        // not their current values, which lets appContent both read and replace workflow step,
        // selection, preview and export state.
        appContent(
            onOpenExternalLink = onOpenExternalLink,
            portableStorageStatus = portableStorageStatus,
            strings = strings,
            onChooseInputs = onChooseInputs,
            onChooseArchive = onChooseArchive,
            fullSelection = fullSelection,
            inputSourceSet = inputSourceSet,
            combinedBounds = combinedBounds,
            onChooseReferenceFile = onChooseReferenceFile,
            searchableDetailSources = searchableDetailSources,
            onChooseOutputBase = onChooseOutputBase,
            onConfirmOverwrite = onConfirmOverwrite,
            coroutineScope = coroutineScope,
            onExportCompleted = onExportCompleted,
            onOpenContainingDirectory = onOpenContainingDirectory,
            currentStep = currentStep,
            furthestVisitedStep = furthestVisitedStep,
            preferences = preferences,
            inputFiles = inputFiles,
            inputErrors = inputErrors,
            exportSelection = exportSelection,
            selectedAreas = selectedAreas,
            exportState = exportState,
            previewState = previewState,
            detailStatus = detailStatus,
            requestedDetailBounds = requestedDetailBounds,
            detailRequested = detailRequested,
            contentSelection = contentSelection,
            exportJob = exportJob,
        )
    }
}

/**
 * Serves as the composable entry point for the window content and takes every piece of state from
 * the caller, so the state outlives recomposition only if the caller remembers it. Callbacks such
 * as onChooseInputs, onChooseOutputBase and onConfirmOverwrite return their answer directly rather
 * than through state, so whatever backs them must finish before the call returns. exportJob holds
 * the coroutine Job of a running export, which is launched in the supplied coroutineScope.
 */
@Composable
internal fun MapToolsConverterAppContent(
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
    // The theme wraps appSurface rather than sitting inside it, because the Surface reads its
    // colors from the theme at the point where it is composed.
    MapToolsConverterTheme {
        // This call adds only the surface layer and changes none of the arguments.
        appSurface(
            onOpenExternalLink = onOpenExternalLink,
            portableStorageStatus = portableStorageStatus,
            strings = strings,
            onChooseInputs = onChooseInputs,
            onChooseArchive = onChooseArchive,
            fullSelection = fullSelection,
            inputSourceSet = inputSourceSet,
            combinedBounds = combinedBounds,
            onChooseReferenceFile = onChooseReferenceFile,
            searchableDetailSources = searchableDetailSources,
            onChooseOutputBase = onChooseOutputBase,
            onConfirmOverwrite = onConfirmOverwrite,
            coroutineScope = coroutineScope,
            onExportCompleted = onExportCompleted,
            onOpenContainingDirectory = onOpenContainingDirectory,
            currentStep = currentStep,
            furthestVisitedStep = furthestVisitedStep,
            preferences = preferences,
            inputFiles = inputFiles,
            inputErrors = inputErrors,
            exportSelection = exportSelection,
            selectedAreas = selectedAreas,
            exportState = exportState,
            previewState = previewState,
            detailStatus = detailStatus,
            requestedDetailBounds = requestedDetailBounds,
            detailRequested = detailRequested,
            contentSelection = contentSelection,
            exportJob = exportJob,
        )
    }
}

// Names the failed source and the message of the innermost cause, or that cause's class name.
internal fun previewFailureSummaryText(failure: PreviewSourceFailure): CharSequence {
    // The sequence begins at the top-level exception and steps through each cause until cause is
    // null, and last() then yields the deepest one. For example, a RuntimeException wrapping an
    // IOException with the message "unexpected end of file" resolves to that IOException.
    val cause = generateSequence<Throwable>(failure.exception) { it.cause }.last()
    // If the deepest exception has no message, the class name stands in. For example, a source
    // named "north.map" whose innermost cause is a bare NullPointerException gives "north.map:
    // NullPointerException".
    return "${failure.source.name}: ${cause.message ?: cause.javaClass.simpleName}"
}
