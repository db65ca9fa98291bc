/*
 * Runs a stepwise map converter in Compose. A single composable keeps all workflow state in
 * remembered holders and hands parts of it, along with callbacks, to one screen per WorkflowStep.
 * Adding or removing input files rebuilds the source set, and the export flags are then trimmed to
 * what the remaining inputs can supply. An export request passes area, cache space, naming, source
 * conflict and overwrite checks in that order. Only then is runExport launched in the
 * composition's coroutine scope, with a setter for exportState and a callback that resets
 * exportJob. The Tab key moves only between neighbouring steps up to the furthest visited one.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.using
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.unit.dp
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.MapFormatVersion
import de.valvilor.maptools.converter.core.MapSelectionShape
import de.valvilor.maptools.converter.core.toGeoRegions
import de.valvilor.maptools.converter.core.unionOrNull
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The platform dialogs arrive as callbacks that return their result directly. A null from
 * onChooseOutputBase or a false from onConfirmOverwrite ends an export request and leaves
 * exportState unchanged.
 */
@Composable
fun MapToolsConverterApp(
    strings: AppStrings,
    preferences: AppPreferences,
    initialStep: WorkflowStep,
    onChooseInputs: () -> List<InputFileInfo>,
    onChooseArchive: () -> List<InputFileInfo>,
    onChooseOutputBase: (String) -> File?,
    onConfirmOverwrite: (List<Path>) -> Boolean,
    onExportCompleted: (ExportTargets) -> Unit,
) {
    // remember has no key here, so preferences and initialStep are read only on first composition.
    // Later changes to these parameters are ignored.
    val preferencesDelegate = remember { mutableStateOf(preferences) }
    // currentStep and furthestVisitedStep both start at initialStep, so a launch directly into a
    // later step already allows Tab moves back to every earlier step.
    var currentStep by remember { mutableStateOf(initialStep) }
    var furthestVisitedStep by remember { mutableStateOf(initialStep) }
    // Entries are identified by path: additions drop repeated paths and removal filters by path.
    val inputFilesDelegate = remember { mutableStateOf(emptyList<InputFileInfo>()) }
    var inputErrors by remember { mutableStateOf(emptyList<String>()) }
    // Writes go through the delegate, while composition reads the same state through the delegated
    // exportSelection below.
    val exportSelectionDelegate = remember { mutableStateOf(ExportSelection()) }
    var exportSelection by exportSelectionDelegate
    // Kept equal to exportSelection.contentSelection. The CONTENT and EXPORT callbacks write both,
    // and runExport receives both.
    var contentSelection by remember { mutableStateOf(ContentSelection.all()) }
    // An empty list means no area has been chosen yet. The source step's continue replaces it with
    // fullSelection, and an export request does nothing while it stays empty.
    var selectedAreas by remember { mutableStateOf(emptyList<MapSelectionShape>()) }
    var requestedDetailBounds by remember { mutableStateOf<GeoBounds?>(null) }
    var detailRequested by remember { mutableStateOf(false) }
    // Drives the progress overlay and disables the header while it is Running.
    var exportState by remember { mutableStateOf<ExportUiState>(ExportUiState.Idle) }
    // Held so the overlay's cancel action can reach the running export. runExport receives a
    // callback that sets it back to null.
    var exportJob by remember { mutableStateOf<Job?>(null) }
    // Coroutines launched in this scope, including the export job, are cancelled when the
    // composable leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // This is the file list at this recomposition. The callbacks below recompute the source set
    // from inputFilesDelegate.value at call time instead of reusing this snapshot.
    val inputFiles = inputFilesDelegate.value
    val inputSourceSet = inputFiles.toInputSourceSet()
    // Selection that covers the loaded sources completely.
    val fullSelection = listOf(MapSelectionShape.FullArea)

        // Changes local state only. PreferencesScreen sees the new value on the next
        // recomposition.
        fun updatePreferences(updated: AppPreferences) {
        preferencesDelegate.value = updated
    }

        // distinctBy keeps the first entry per path: existing [a.map] plus chosen [a.map, b.pbf]
        // gives [a.map, b.pbf]. Each export flag then stays on only if it was on and the merged
        // inputs can supply that output, so flags are switched off here but never on. filteredPbf
        // also needs at least one map source, with every map source being OSM data.
        fun addChosenInputs(chosen: List<InputFileInfo>) {
        val merged = (inputFilesDelegate.value + chosen).distinctBy { it.path }
        inputFilesDelegate.value = merged
        exportSelectionDelegate.value = exportSelectionDelegate.value.copy(
            mapsforgeMap = exportSelectionDelegate.value.mapsforgeMap && merged.toInputSourceSet().hasMapData,
            mapsforgePoi = exportSelectionDelegate.value.mapsforgePoi && merged.toInputSourceSet().hasPoiData,
            filteredPbf = exportSelectionDelegate.value.filteredPbf &&
                merged.toInputSourceSet().mapSources.isNotEmpty() &&
                merged.toInputSourceSet().mapSources.all { it.format.isOsmData },
            elevationData = exportSelectionDelegate.value.elevationData && merged.toInputSourceSet().hasElevationData,
            rasterImage = exportSelectionDelegate.value.rasterImage && merged.toInputSourceSet().hasRasterImageData,
        )
        // A changed input set clears any earlier export result or failure.
        exportState = ExportUiState.Idle
        // Areas are cleared so they are chosen again for the new inputs. If none are chosen,
        // continue falls back to fullSelection.
        selectedAreas = emptyList()
        // Raises the furthest step to SOURCE but never lowers it: WELCOME becomes SOURCE, EXPORT
        // stays EXPORT. Removing an input instead resets it to exactly SOURCE.
        furthestVisitedStep = maxOf(furthestVisitedStep, WorkflowStep.SOURCE, compareBy<WorkflowStep> { it.ordinal })
    }

        // Any step can be shown, but the furthest mark only grows. With furthest at CONTENT, going
        // to WELCOME keeps CONTENT, while going to EXPORT raises it to EXPORT.
        fun navigateTo(step: WorkflowStep) {
        currentStep = step
        if (step.ordinal > furthestVisitedStep.ordinal) {
            furthestVisitedStep = step
        }
    }

    // Stores the bounds together with a flag that marks a detail view as requested.
    fun onDetailRequested(bounds: GeoBounds) {
        requestedDetailBounds = bounds
        detailRequested = true
    }

    // The parameter shadows the outer fullSelection; the EXPORT screen passes that same list.
    // Cheap checks come first, then the space check and the naming dialog, and only after those
    // are any existing files deleted.
    fun onExportRequested(fullSelection: List<MapSelectionShape>) {
        val files = inputFilesDelegate.value
        val sources = files.toInputSourceSet()
        val mapSources = sources.mapSources
        val poiSources = sources.poiSources
        val elevationSources = sources.elevationSources
        val rasterImageSources = sources.rasterImageSources
        // With no area chosen, the request ends without touching exportState.
        if (selectedAreas.isEmpty()) return
        // List equality: this is true only when the selection is exactly [FullArea], as set by the
        // source step's continue when nothing was drawn.
        val fullFileSelection = selectedAreas == fullSelection
        // Unites the bounds of the selection sources that report any. If none does, the request
        // ends silently.
        val maximumSourceBounds = unionOrNull(
            sources.selectionSources.mapNotNull(InputFileInfo::bounds),
        )
            ?: return
        // Example: one OSM file exported in full needs no cache. Two files, a partial area, or any
        // Mapsforge map or POI input does need it.
        val requiresConversionCache = files.size > 1 || !fullFileSelection ||
            files.any { it.format == InputFormat.MAPSFORGE_MAP || it.format == InputFormat.MAPSFORGE_POI }
        if (requiresConversionCache) {
            // The space check uses the summed size of all input files.
            val conversionStorage = PlatformDirectories.conversionStorageStatus(files.sumOf { it.sizeBytes })
            if (!conversionStorage.hasEnoughSpace) {
                exportState = ExportUiState.Failed(conversionStorage.insufficientSpaceMessage(strings))
                return
            }
        }
        // The shapes are resolved against the united source bounds. FullArea therefore gets
        // concrete coordinates here.
        val geographicRegions = selectedAreas.toGeoRegions(maximumSourceBounds)
        // requireNotNull throws an IllegalArgumentException if the regions yield no bounds at all.
        val selectionBounds = requireNotNull(unionOrNull(geographicRegions.map(GeoSelectionRegion::bounds)))
        // Picks the file that gives the suggested name. With two map sources and one POI file,
        // singleOrNull on the maps yields null, so the POI file's name is used. With nothing
        // matching, the fixed base name below applies.
        val outputSource = mapSources.singleOrNull()
            ?: poiSources.firstOrNull()
            ?: elevationSources.singleOrNull()
            ?: rasterImageSources.singleOrNull()
        val sourceBaseName = outputSource?.let { sourceNameWithoutKnownExtension(it.name) } ?: "kombinierte-karte"
        // The dialog receives a suggested base name built from the source name, full-file flag and
        // selection. Cancelling ends the request.
        val selectedBase = onChooseOutputBase(
            ExportTargets.suggestedBaseName(sourceBaseName, fullFileSelection, exportSelection),
        ) ?: return
        // All output paths are derived from the one chosen base path and the active export flags.
        val targets = ExportTargets.fromSelectedBase(
            selectedBase.toPath(),
            exportSelection,
        )
        // If any target equals an input, those file names are joined with ", " into the error. No
        // file is touched in that case.
        val sourceConflicts = targets.sourceConflicts(files.map { Path.of(it.path) })
        if (sourceConflicts.isNotEmpty()) {
            exportState = ExportUiState.Failed(
                strings(
                    "error.output_equals_source",
                    sourceConflicts.joinToString { it.fileName.toString() },
                ),
            )
            return
        }
        // Existence is checked at request time, and only the targets that already exist are
        // offered for confirmation.
        val existingTargets = targets.all.filter { Files.exists(it) }
        if (existingTargets.isNotEmpty()) {
            val confirmed = onConfirmOverwrite(existingTargets)
            if (!confirmed) return
            // Deletion stops at the first exception, so later targets stay in place. The failure
            // sets exportState, and getOrElse then returns from the request.
            runCatching { existingTargets.forEach(::deleteExportTarget) }.onFailure { throwable ->
                exportState = ExportUiState.Failed(
                    strings("error.replace_target", throwable.message ?: strings["dialog.unknown_error"]),
                )
            }.getOrElse { return }
        }
        // Set before launching, so the overlay and the disabled header appear without waiting for
        // the coroutine to start.
        exportState = ExportUiState.Running(strings["progress.worker_starting"])
        exportJob = coroutineScope.launch {
            // The resolved geographic regions, not the raw shapes, are passed as selectedAreas.
            runExport(
                targets = targets,
                poiSources = poiSources,
                mapSources = mapSources,
                fullFileSelection = fullFileSelection,
                strings = strings,
                onExportCompleted = onExportCompleted,
                selectedAreas = geographicRegions,
                exportState = { state -> exportState = state },
                selectionBounds = selectionBounds,
                contentSelection = contentSelection,
                exportSelection = exportSelection,
                elevationSources = elevationSources,
                rasterImageSources = rasterImageSources,
                clearExportJob = { exportJob = null },
            )
        }
    }

    MaterialTheme(colorScheme = MapToolsColorScheme) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Transparent,
        ) {
            // Recomputed on each recomposition. It disables the header and changes the
            // accessibility order.
            val exportRunning = exportState is ExportUiState.Running
            // Cancel acts only on a stored job; with exportJob null the tap does nothing.
            ExportProgressOverlay(
                state = exportState,
                strings = strings,
                onCancel = { exportJob?.cancel() },
            )
            Column(
                modifier = Modifier.fillMaxSize()
                    .semantics {
                        // Example: EXPORT_SUMMARY gives the tag "workflow_screen_export_summary".
                        testTag = "workflow_screen_${currentStep.name.lowercase()}"
                        stateDescription = currentStep.title(strings)
                        // Elements without an index default to 0, so while an export runs, screen
                        // readers visit this column after them.
                        if (exportRunning) traversalIndex = 1f
                    }
                    .onKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown || event.key != Key.Tab) {
                            // Key-ups and other keys return false so they pass on to other
                            // handlers.
                            return@onKeyEvent false
                        }
                        // Tab moves one entry forward and Shift+Tab one back, following the enum
                        // order.
                        val currentIndex = WorkflowStep.entries.indexOf(currentStep)
                        val targetIndex = if (event.isShiftPressed) currentIndex - 1 else currentIndex + 1
                        // Shift+Tab on the first entry gives index -1, and getOrNull turns that
                        // into null.
                        val targetStep = WorkflowStep.entries.getOrNull(targetIndex)
                        // A step beyond the furthest visited one is refused.
                        val moved = targetStep != null && targetStep.ordinal <= furthestVisitedStep.ordinal
                        if (moved) navigateTo(targetStep)
                        // The event is consumed only when the step actually changed; otherwise
                        // normal focus traversal runs.
                        moved
                    }
                    .background(MaterialTheme.colorScheme.surface),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The header is disabled while an export runs, so steps cannot be changed
                // mid-export through it.
                WorkflowHeader(
                    currentStep = currentStep,
                    furthestVisitedStep = furthestVisitedStep,
                    onStepSelected = ::navigateTo,
                    strings = strings,
                    enabled = !exportRunning,
                )
                // weight(1f) gives the step content all the height left below the header.
                AnimatedContent(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .animateContentSize()
                        .padding(horizontal = 16.dp),
                    targetState = currentStep,
                    transitionSpec = {
                        val fromIndex = initialState.ordinal
                        val toIndex = targetState.ordinal
                        val direction = if (toIndex >= fromIndex) {
                            // Moving to a later step, or to the same step, slides toward Start;
                            // moving back slides toward End.
                            AnimatedContentTransitionScope.SlideDirection.Start
                        } else {
                            AnimatedContentTransitionScope.SlideDirection.End
                        }
                        val movement = (
                            fadeIn(animationSpec = spring(stiffness = Spring.StiffnessMedium)) +
                                slideIntoContainer(direction, spring(stiffness = Spring.StiffnessMedium))
                            ).togetherWith(
                            fadeOut(animationSpec = spring(stiffness = Spring.StiffnessMediumLow)) +
                                slideOutOfContainer(direction, spring(stiffness = Spring.StiffnessMediumLow)),
                        )
                        if (targetState == WorkflowStep.PREFERENCES) {
                            // Entering PREFERENCES adds a slight scale-up from 98% to the slide
                            // and fade; the exit stays the same.
                            ContentTransform(
                                movement.targetContentEnter + scaleIn(initialScale = 0.98f),
                                movement.initialContentExit,
                            ) using SizeTransform(clip = false)
                        } else {
                            // clip = false lets content draw outside the bounds while the size
                            // animates.
                            movement using SizeTransform(clip = false)
                        }
                    },
                    label = "workflowStep",
                ) { step ->
                    when (step) {
                        WorkflowStep.WELCOME -> WelcomeScreen(
                            strings = strings,
                            onContinue = { navigateTo(WorkflowStep.SOURCE) },
                            onOpenPreferences = { navigateTo(WorkflowStep.PREFERENCES) },
                        )
                        // showAutomationProbe is true only for the step that is current and that
                        // was reached by navigation rather than started in. The outgoing screen of
                        // a transition composes with step != currentStep, so it gets false.
                        WorkflowStep.PREFERENCES -> PreferencesScreen(
                            strings = strings,
                            preferences = preferencesDelegate.value,
                            onLanguageSelected = { language ->
                                updatePreferences(preferencesDelegate.value.copy(language = language))
                            },
                            onMeasurementSystemSelected = { measurementSystem ->
                                updatePreferences(preferencesDelegate.value.copy(measurementSystem = measurementSystem))
                            },
                            onBack = { navigateTo(WorkflowStep.WELCOME) },
                            showAutomationProbe = currentStep == WorkflowStep.PREFERENCES && initialStep != WorkflowStep.PREFERENCES,
                        )
                        // Removing an input applies the same flag trimming as adding one. It also
                        // resets furthestVisitedStep to SOURCE, which locks the later steps again.
                        WorkflowStep.SOURCE -> SourceScreen(
                            strings = strings,
                            inputFiles = inputFiles,
                            inputSourceSet = inputSourceSet,
                            onChooseInputs = {
                                addChosenInputs(onChooseInputs())
                            },
                            onChooseArchive = {
                                addChosenInputs(onChooseArchive())
                            },
                            errorMessages = inputErrors,
                            selectedAreas = selectedAreas,
                            onAreasSelected = { areas -> selectedAreas = areas },
                            onDetailRequested = { bounds, _ -> onDetailRequested(bounds) },
                            onInputRemoved = { removed ->
                                val nextFiles = inputFilesDelegate.value.filterNot { it.path == removed.path }
                                val nextSources = nextFiles.toInputSourceSet()
                                inputFilesDelegate.value = nextFiles
                                exportSelectionDelegate.value = exportSelectionDelegate.value.copy(
                                    mapsforgeMap = exportSelectionDelegate.value.mapsforgeMap && nextSources.hasMapData,
                                    mapsforgePoi = exportSelectionDelegate.value.mapsforgePoi && nextSources.hasPoiData,
                                    filteredPbf = exportSelectionDelegate.value.filteredPbf &&
                                        nextSources.mapSources.isNotEmpty() &&
                                        nextSources.mapSources.all { it.format.isOsmData },
                                    elevationData = exportSelectionDelegate.value.elevationData && nextSources.hasElevationData,
                                    rasterImage = exportSelectionDelegate.value.rasterImage && nextSources.hasRasterImageData,
                                )
                                exportState = ExportUiState.Idle
                                selectedAreas = emptyList()
                                furthestVisitedStep = WorkflowStep.SOURCE
                            },
                            onBack = { navigateTo(WorkflowStep.WELCOME) },
                            onContinue = {
                                if (selectedAreas.isEmpty()) selectedAreas = fullSelection
                                if (!inputSourceSet.hasMapData) {
                                    // Without map data, the Mapsforge map and filtered PBF outputs
                                    // are forced off. The other three are set to exactly what the
                                    // inputs supply, so unlike input changes this can switch them
                                    // on.
                                    exportSelectionDelegate.value = exportSelectionDelegate.value.copy(
                                        mapsforgeMap = false,
                                        mapsforgePoi = inputSourceSet.hasPoiData,
                                        filteredPbf = false,
                                        elevationData = inputSourceSet.hasElevationData,
                                        rasterImage = inputSourceSet.hasRasterImageData,
                                    )
                                } else {
                                    // Applies only when there is exactly one input and it has
                                    // Mapsforge metadata. If its fileVersion equals V5's
                                    // metadataVersion, V4 is preselected; any other version
                                    // preselects V5.
                                    inputFilesDelegate.value.singleOrNull()?.mapsforgeMetadata?.let { metadata ->
                                        exportSelectionDelegate.value = exportSelectionDelegate.value.copy(
                                            mapFormatVersion = if (metadata.fileVersion == MapFormatVersion.V5.metadataVersion) {
                                                MapFormatVersion.V4
                                            } else {
                                                MapFormatVersion.V5
                                            },
                                        )
                                    }
                                }
                                navigateTo(WorkflowStep.CONTENT)
                            },
                            showAutomationProbe = currentStep == WorkflowStep.SOURCE && initialStep != WorkflowStep.SOURCE,
                        )
                        // This screen changes only contentSelection and the content part of
                        // exportSelection.
                        WorkflowStep.CONTENT -> ContentSelectionScreen(
                            strings = strings,
                            inputSourceSet = inputSourceSet,
                            exportSelection = exportSelection,
                            onSelectionChanged = { updated ->
                                contentSelection = updated
                                exportSelectionDelegate.value = exportSelectionDelegate.value.copy(contentSelection = updated)
                            },
                            onBack = { navigateTo(WorkflowStep.SOURCE) },
                            onContinue = {
                                navigateTo(WorkflowStep.EXPORT)
                            },
                        )
                        // Replaces the whole export selection and mirrors its content part. Export
                        // always runs with the outer fullSelection for comparison.
                        WorkflowStep.EXPORT -> ExportScreen(
                            strings = strings,
                            inputSourceSet = inputSourceSet,
                            exportSelection = exportSelection,
                            onSelectionChanged = { updated ->
                                contentSelection = updated.contentSelection
                                exportSelectionDelegate.value = updated
                            },
                            onExport = { onExportRequested(fullSelection) },
                            onBack = { navigateTo(WorkflowStep.CONTENT) },
                            showAutomationProbe = currentStep == WorkflowStep.EXPORT && initialStep != WorkflowStep.EXPORT,
                        )
                        // Restart only navigates to WELCOME. Inputs, selections and the furthest
                        // visited step stay as they are.
                        WorkflowStep.EXPORT_SUMMARY -> ExportSummaryScreen(
                            strings = strings,
                            selection = exportSelection,
                            onRestartConverter = { navigateTo(WorkflowStep.WELCOME) },
                        )
                    }
                }
            }
        }
    }
}
