/*
 * Event handlers for a multi-step map export workflow. Each handler takes Compose MutableState
 * holders and binds them to local delegated variables, so every assignment writes straight into
 * the shared UI state. Removing a file trims the export flags to what the remaining sources
 * support and sends the workflow back to the source step. Confirming sources sets the selection
 * and output format, then moves to the content step. An export request runs its checks on the
 * caller's thread, then launches a coroutine that runs the map, POI, PBF and elevation exports in
 * that order, reporting progress through exportState.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.MapFormatVersion
import de.valvilor.maptools.converter.core.MapSelectionShape
import de.valvilor.maptools.converter.core.toGeoRegions
import de.valvilor.maptools.converter.core.unionOrNull
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Clears any state that depended on the old source set, so a later export cannot reuse areas or
 * results from a removed file.
 */
private fun onInputFileRemoved(
    inputFilesDelegate: MutableState<List<InputFileInfo>>,
    exportSelectionDelegate: MutableState<ExportSelection>,
    exportStateDelegate: MutableState<ExportUiState>,
    selectedAreasDelegate: MutableState<List<MapSelectionShape>>,
    furthestVisitedStepDelegate: MutableState<WorkflowStep>,
    removed: InputFileInfo,
) {
    var inputFiles by inputFilesDelegate
    var exportSelection by exportSelectionDelegate
    var exportState by exportStateDelegate
    var selectedAreas by selectedAreasDelegate
    var furthestVisitedStep by furthestVisitedStepDelegate
    // Matching is by path, so every entry with the removed path is dropped; if none matches, the
    // list is unchanged but the resets below still run.
    inputFiles = inputFiles.filterNot { it.path == removed.path }
    val sources = inputFiles.toInputSourceSet()
    // Each flag can only stay on or turn off here, never turn on. Example: if a PBF and a
    // Mapsforge map remain, filteredPbf becomes false because not all map sources are OSM_PBF.
    exportSelection.let { selection ->
        exportSelection = selection.copy(
            mapsforgeMap = selection.mapsforgeMap && sources.hasMapData,
            mapsforgePoi = selection.mapsforgePoi && sources.hasPoiData,
            filteredPbf = selection.filteredPbf &&
                sources.mapSources.isNotEmpty() &&
                sources.mapSources.all { it.format == InputFormat.OSM_PBF },
            elevationData = selection.elevationData && sources.hasElevationData
        )
    }
    // The areas are cleared rather than clipped, and furthestVisitedStep drops to SOURCE, so later
    // steps must be visited again.
    exportState = ExportUiState.Idle
    selectedAreas = emptyList()
    furthestVisitedStep = WorkflowStep.SOURCE
}

private fun onSourcesConfirmed(
    fullSelection: List<MapSelectionShape>,
    sources: InputSourceSet,
    selectedAreasDelegate: MutableState<List<MapSelectionShape>>,
    exportSelectionDelegate: MutableState<ExportSelection>,
    inputFilesDelegate: MutableState<List<InputFileInfo>>,
    currentStepDelegate: MutableState<WorkflowStep>,
    furthestVisitedStepDelegate: MutableState<WorkflowStep>,
) {
    var selectedAreas by selectedAreasDelegate
    var exportSelection by exportSelectionDelegate
    val inputFiles by inputFilesDelegate
    // The selection starts as the full selection the caller passes in.
    selectedAreas = fullSelection
    // With map data, only the output format may change, and only when there is exactly one input
    // file and it carries Mapsforge metadata.
    if (sources.hasMapData) {
        // A single Mapsforge source is offered the other format version as output.
        inputFiles.singleOrNull()?.mapsforgeMetadata?.let { metadata ->
            exportSelection = exportSelection.copy(
                outputMapFormat = if (metadata.fileVersion == MapFormatVersion.V5.metadataVersion) {
                    // Example: a file whose metadata version equals the V5 version gets V4 as
                    // output; any other version gets V5.
                    MapFormatVersion.V4
                } else {
                    MapFormatVersion.V5
                }
            )
        }
    }
    else {
        // Without map data, map and PBF output are switched off, while POI and elevation are set
        // from what the sources have, so they can be switched on here.
        exportSelection = exportSelection.copy(
            mapsforgeMap = false,
            mapsforgePoi = sources.hasPoiData,
            filteredPbf = false,
            elevationData = sources.hasElevationData
        )
    }
    // Navigation runs after the state writes, so the content step opens with the updated
    // selection.
    navigateTo(currentStepDelegate, furthestVisitedStepDelegate, WorkflowStep.CONTENT)
}

private fun onSelectedAreasChanged(selectedAreasDelegate: MutableState<List<MapSelectionShape>>, it: List<MapSelectionShape>) {
    var selectedAreas by selectedAreasDelegate
    selectedAreas = it
}

/**
 * Stores the bounds and raises detailRequested together; this handler never lowers the flag.
 */
private fun onDetailBoundsRequested(
    requestedDetailBoundsDelegate: MutableState<GeoBounds?>,
    detailRequestedDelegate: MutableState<Boolean>,
    bounds: GeoBounds,
    ratio: Float,
) {
    var requestedDetailBounds by requestedDetailBoundsDelegate
    var detailRequested by detailRequestedDelegate
    requestedDetailBounds = bounds
    detailRequested = true
}

private fun onContentSelectionChanged(contentSelectionDelegate: MutableState<ContentSelection>, it: ContentSelection) {
    var contentSelection by contentSelectionDelegate
    contentSelection = it
}

private fun onExportSelectionChanged(exportSelectionDelegate: MutableState<ExportSelection>, it: ExportSelection) {
    var exportSelection by exportSelectionDelegate
    exportSelection = it
}

private fun ColumnScope.onExportRequested(
    fullSelection: List<MapSelectionShape>,
    strings: AppStrings,
    onChooseOutputBase: (String) -> File?,
    onConfirmOverwrite: (List<Path>) -> Boolean,
    coroutineScope: CoroutineScope,
    inputFilesDelegate: MutableState<List<InputFileInfo>>,
    selectedAreasDelegate: MutableState<List<MapSelectionShape>>,
    exportStateDelegate: MutableState<ExportUiState>,
    exportSelectionDelegate: MutableState<ExportSelection>,
    onExportCompleted: (ExportTargets) -> Unit,
    contentSelectionDelegate: MutableState<ContentSelection>,
    exportJobDelegate: MutableState<Job?>,
) {
        val inputFiles by inputFilesDelegate
        val selectedAreas by selectedAreasDelegate
        var exportState by exportStateDelegate
        val exportSelection by exportSelectionDelegate
        val contentSelection by contentSelectionDelegate
        var exportJob by exportJobDelegate
        val sources = inputFiles
        val sourceSet = sources.toInputSourceSet()
        val mapSources = sourceSet.mapSources
        val poiSources = sourceSet.poiSources
        val elevationSources = sourceSet.elevationSources
        // An empty selection returns without changing any state.
        if (
            selectedAreas.isEmpty()
        ) return
        // List equality compares element by element in order, so the same shapes in a different
        // order count as a partial selection.
        val fullFileSelection = selectedAreas == fullSelection
        // Returns silently when no selection source has bounds.
        val unionBounds = sourceSet.selectionSources.mapNotNull { it.bounds }.unionOrNull() ?: return
        // Example: one OSM PBF file with the full selection needs no cache; two files, a partial
        // selection, or any Mapsforge input does.
        val needsConversionCache = sources.size > 1 || !fullFileSelection || sources.any {
            it.format == InputFormat.MAPSFORGE_MAP || it.format == InputFormat.MAPSFORGE_POI
        }
        if (needsConversionCache) {
            // Check free space for the conversion cache before asking for an output location.
            val storage = PlatformDirectories.conversionStorageStatus(sources.sumOf { it.sizeBytes })
            if (!storage.hasEnoughSpace) {
                exportState = ExportUiState.Failed(storage.insufficientSpaceMessage(strings))
                return
            }
        }
        val exportAreas = selectedAreas
            .toGeoRegions(unionBounds)
        // Throws if the selection produces no regions; this runs outside the coroutine, so the
        // error goes to the caller and not to exportState.
        val bounds = requireNotNull(exportAreas.map { it.bounds }.unionOrNull())
        // Name priority is the single map source, then the first POI source, then the single
        // elevation source, with a fixed fallback name.
        val suggestedName = (mapSources.singleOrNull() ?: poiSources.firstOrNull() ?: elevationSources.singleOrNull())
            ?.let { sourceNameWithoutKnownExtension(it.name) } ?: "kombinierte-karte"
        // A null result means the chooser was dismissed, and the export stops with no state
        // change.
        val selectedBasePath = onChooseOutputBase(
            ExportTargets.suggestedBaseName(suggestedName, fullFileSelection, exportSelection),
        ) ?: return
        val targets = ExportTargets.fromSelectedBase(selectedBasePath.toPath(), exportSelection)
        // Refuses to write any target whose path equals an input path, naming the clashing files.
        val sourceConflicts = targets.sourceConflicts(sources.map { Path.of(it.path) })
        if (sourceConflicts.isNotEmpty()) {
            exportState = ExportUiState.Failed(
                strings("error.output_equals_source", sourceConflicts.joinToString { it.fileName.toString() }),
            )
            return
        }
        // Declining the overwrite stops silently. If a deletion fails, files deleted before it
        // stay deleted, and the export ends in Failed.
        val existingTargets = targets.all.filter(Files::exists)
        if (existingTargets.isNotEmpty()) {
            if (!onConfirmOverwrite(existingTargets)) return
            runCatching {
                existingTargets.forEach(::deleteExportTarget)
            }.onFailure {
                exportState = ExportUiState.Failed(
                    strings("error.replace_target", it.message ?: strings["dialog.unknown_error"]),
                )
                return
            }
        }
        // Running is set before launch so progress shows right away; the job is kept in exportJob
        // so it can be cancelled.
        exportState = ExportUiState.Running(strings["progress.worker_starting"])
        exportJob = coroutineScope.launch {
            try {
                runExportActivity {
                    // Each export gets its own temporary directory, which the finally block below
                    // removes.
                    val tempRoot = createPlatformFileManager().createTemporaryConversionDirectory()
                    // Stays true unless a step throws, and selects which cleanup runs.
                    var cacheCompleted = true
                    try {
                        // Runs only when a Mapsforge target exists; the check throws unless there
                        // is exactly one map source, and the outer catch reports that message as
                        // Failed.
                        val selectedMap = targets.mapsforge?.let { mapTarget ->
                            check(mapSources.size == 1) {
                                "Select exactly one Mapsforge or OSM PBF map source."
                            }
                            ConversionRequest(
                                Path.of(mapSources.single().path),
                                mapTarget,
                                exportSelection,
                                exportAreas,
                                contentSelection,
                            )
                            .convert(tempRoot) { exportState = ExportUiState.Running(it) }
                        }

                        // Any POI source count other than one fails through error().
                        val selectedPoi = targets.poi?.let { poiTarget ->
                            val source = poiSources.singleOrNull() ?: error("Select exactly one POI source.")
                            PoiExportRequest(
                                Path.of(source.path),
                                poiTarget,
                                exportAreas,
                                contentSelection,
                            )
                            .convert { exportState = ExportUiState.Running(it) }
                        }

                        val filteredPbf = targets.pbf?.let { pbfTarget ->
                            val pbfSources = mapSources.filter { it.format == InputFormat.OSM_PBF }
                            // Both counts must be one, so a single Mapsforge map source is
                            // rejected here.
                            check(pbfSources.size == mapSources.size && pbfSources.size == 1) {
                                "Select exactly one OSM PBF source for filtered PBF export."
                            }
                            FilteredPbfExportRequest(
                                Path.of(pbfSources.single().path),
                                pbfTarget,
                                exportAreas,
                            )
                            .convert { exportState = ExportUiState.Running(it) }
                        }

                        targets.elevationData?.let { target ->
                            exportState = ExportUiState.Running(strings["progress.worker_elevation_export"])
                            // single() throws unless there is exactly one elevation source.
                            val bundle = ElevationMetadata.readBundle(Path.of(elevationSources.single().path))
                            // Every area must intersect the bundle's bounds; a single
                            // non-overlapping area fails the whole export.
                            require(exportAreas.all { it.bounds.intersects(bundle.metadata.geographicBounds) }) {
                                "Selected areas must overlap the certified elevation source."
                            }
                            ElevationMetadata.writeBundleAtomic(
                                bundle,
                                target,
                            )
                        }

                        // When only elevation was written, no text results exist, so the elevation
                        // summary is used.
                        val summary = listOfNotNull(selectedMap, selectedPoi, filteredPbf)
                            .joinToString("\n")
                            .ifEmpty { strings["summary.elevation_sidecar"] }
                        // Warnings come from map degradation and PBF certification; either one may
                        // be absent.
                        exportState = ExportUiState.Completed(
                            summary = summary,
                            warnings = listOfNotNull(
                                selectedMap?.degradation?.detail(strings),
                                filteredPbf?.certification?.reason?.let { "${strings["summary.relationship_warning"]} $it" },
                            ),
                        )
                        // The callback runs only after Completed has been set.
                        onExportCompleted(targets)
                    } catch (error: Throwable) {
                        // Marks the failure and rethrows so the outer handlers set the final
                        // state.
                        cacheCompleted = false
                        throw error
                    } finally {
                        // Runs on success, failure and cancellation alike. If cleanup fails after
                        // success, Completed is replaced by Failed. On the failure path, the outer
                        // catch runs afterwards and its message replaces the cleanup message.
                        runCatching {
                            if (cacheCompleted) {
                                tempRoot.cleanPlatformTemporaryDirectoryAfterSuccess(createPlatformFileManager())
                            } else {
                                tempRoot.cleanPlatformTemporaryDirectoryBestEffort(createPlatformFileManager())
                            }
                        }.onFailure { cleanupError ->
                            exportState = ExportUiState.Failed(
                                strings(
                                    "error.cache_cleanup_export",
                                    cleanupError.message ?: strings["dialog.unknown_error"],
                                ),
                            )
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Rethrowing keeps the coroutine cancelled instead of treating cancellation as
                // handled.
                exportState = ExportUiState.Cancelled
                throw error
            } catch (error: OutOfMemoryError) {
                // The message adds the JVM's configured heap limit in MiB.
                exportState = ExportUiState.Failed(
                    "${strings["error.out_of_memory"]} Configured JVM limit: ${currentMemorySnapshot().maxMiB} MiB.",
                )
            } catch (error: Throwable) {
                // Covers the check, require and error failures above; their messages are shown
                // directly.
                exportState = ExportUiState.Failed(error.message ?: strings["dialog.unknown_error"])
            }
        }
}
