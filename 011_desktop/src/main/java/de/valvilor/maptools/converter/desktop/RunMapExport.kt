/*
 * Runs one export from chosen map, POI, elevation and raster sources into the requested targets,
 * and reports what happens through exportState. It first keeps the map sources that overlap the
 * selected areas and converts any Mapsforge sources to PBF, then optionally writes a filtered PBF.
 * Next it crops the data when no single input can be used directly, writes the Mapsforge map and
 * POI outputs, and then the elevation and raster outputs. After that it validates the results and
 * can bundle them into a package. Each worker runs on Dispatchers.IO, adds its output sizes and
 * log path to shared collections, and is followed by a cancellation check. The run ends as
 * Completed, Failed, or Idle on cancellation, and temporary files are always removed in the
 * finally block.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.InputFormat
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Führt einen Export aus und meldet Fortschritt, Ergebnis oder Fehler über den Exportzustand.
 * Temporäre Dateien werden in jedem Fall aufgeräumt.
 */
internal suspend fun CoroutineScope.runMapExport(
    targets: ExportTargets,
    companionPoiSources: List<InputFileInfo>,
    mapSources: List<InputFileInfo>,
    fullFileSelection: Boolean,
    strings: AppStrings,
    onExportCompleted: (List<Path>) -> Unit,
    geographicAreas: List<GeoSelectionRegion>,
    exportState: MutableState<ExportUiState>,
    geographicBounds: GeoBounds,
    contentSelection: MutableState<ContentSelection>,
    exportSelection: MutableState<ExportSelection>,
    elevationSources: List<InputFileInfo>,
    rasterImageSources: List<InputFileInfo>,
    exportJob: MutableState<Job?>,
) {
    // Captured once and handed to every worker; it is null if the calling context carries no Job.
    val runningJob = currentCoroutineContext()[Job]
    // Collects each worker's log path in step order; exportedByPath maps each output path to its
    // size in bytes, and a later step writing the same path replaces the earlier entry.
    val logs = mutableListOf<Path>()
    val exportedByPath = mutableMapOf<Path, Long>()
    // These three hold temporary artifacts for cleanupTemporaryInputs in the finally block, so
    // each is recorded as soon as it exists and is still cleaned up if a later step throws.
    var prepared: Path? = null
    var cropDirectory: Path? = null
    val generatedSources = mutableListOf<Path>()
    try {
        // Because && binds tighter than ||, the POI target counts only when there are no companion
        // POI sources; with no filtered PBF, no map, a POI target and two companion sources, this
        // is false.
        val willFilterSources = (
            targets.filteredPbf != null || targets.mapsforgeMap != null || targets.mapsforgePoi != null && companionPoiSources.isEmpty()
            )
        // Sources with unknown bounds are always kept; the others stay only if they intersect at
        // least one selected area.
        val selectedMapSources =
            if (willFilterSources) {
                mapSources.filter { source ->
                    val bounds = source.bounds
                    bounds == null ||
                        geographicAreas.any { area -> bounds.intersects(area.bounds) }
                }
            } else {
                emptyList()
            }
        // Sizes the progress plan so that it has one conversion phase per Mapsforge source.
        val mapsforgeSourceCount = selectedMapSources.count { source -> source.format == InputFormat.MAPSFORGE_MAP }
        // Cropping is skipped only when no filtered PBF is written and the one selected source is
        // either OSM data covering the full file selection or a Mapsforge source. Its input is then
        // used directly.
        val cropRequired =
            willFilterSources &&
            (
                !(
                targets.filteredPbf == null &&
                    selectedMapSources.size == 1 &&
                    (
                        (selectedMapSources.singleOrNull()?.format?.isOsmData == true && fullFileSelection) ||
                            selectedMapSources.singleOrNull()?.format == InputFormat.MAPSFORGE_MAP
                        )
                )
                )
        // The plan is built before any work starts, so the tracker knows every phase that will
        // report.
        val progressPlan =
            ExportProgressPlan.create(
                mapsforgeSourceCount = mapsforgeSourceCount,
                preparesMapData = cropRequired,
                writesMap = targets.mapsforgeMap != null,
                writesPoi = targets.mapsforgePoi != null,
                writesElevation = targets.elevationData != null,
                writesRasterImage = targets.rasterImage != null,
                writesPackage = targets.mapToolsPackage != null,
            )
        // Each progress snapshot is written inside a mutable snapshot, because the callbacks come
        // from workers running on the IO dispatcher.
        val progressTracker =
            ExportProgressTracker(progressPlan, strings) { snapshot ->
                Snapshot.withMutableSnapshot {
                    exportState.value =
                        ExportUiState.Running(
                            message = snapshot.message,
                            progress = snapshot.progress,
                            phase = snapshot.phase,
                        )
                }
            }
        // When no crop is needed, preparation progress goes to a no-op lambda and does not move
        // the tracker.
        val progress = if (cropRequired) progressTracker.listener("prepare") else {
            { _: String -> Unit }
        }
        // There are three cases: no filtering means no inputs, OSM-only sources are used as they
        // are, and any Mapsforge source forces a temporary directory for converted files.
        val sourceInputs =
            if (!willFilterSources) {
                emptyList()
            } else if (selectedMapSources.none { source -> source.format == InputFormat.MAPSFORGE_MAP }) {
                selectedMapSources.map { source -> Path.of(source.processingPath) }
            } else {
                // The directory is stored in cropDirectory right away so that cleanup removes it
                // even if a conversion fails.
                val directory = withContext(Dispatchers.IO) { createExportDirectory() }
                cropDirectory = directory
                // The ordinal counts only Mapsforge sources, so the listener keys match the plan's
                // phases, while file names use the index in the whole list. For example, [OSM,
                // Mapsforge, Mapsforge] gives listeners source-0 and source-1 and files
                // mapsforge-001.osm.pbf and mapsforge-002.osm.pbf.
                var mapsforgeOrdinal = 0
                selectedMapSources.mapIndexed { sourceIndex, source ->
                    if (source.format.isOsmData) {
                        Path.of(source.processingPath)
                    } else {
                        val ordinal = mapsforgeOrdinal
                        mapsforgeOrdinal += 1
                        val sourceProgress = progressTracker.listener("source-$ordinal")
                        val generatedSource = directory.resolve(
                            "mapsforge-${sourceIndex.toString().padStart(3, '0')}.osm.pbf",
                        )
                        val result =
                            withContext(Dispatchers.IO) {
                                materializeSource(
                                    source,
                                    generatedSource,
                                    geographicBounds,
                                    sourceIndex,
                                    geographicAreas,
                                    sourceProgress,
                                    runningJob,
                                )
                            }
                        // The generated file is registered for cleanup only after
                        // materializeSource returns.
                        logs.add(result.logPath)
                        generatedSources.add(generatedSource)
                        generatedSource
                    }
                }
            }
        // Fails the export when filtering is required but no source overlaps the areas; the
        // generic handler turns the IllegalArgumentException into a Failed state with this
        // message.
        require(!willFilterSources || sourceInputs.isNotEmpty()) { strings.get("error.no_source_overlap") }
        // The filtered PBF is built from all inputs, including converted Mapsforge files, and
        // later serves as the input for Mapsforge output.
        targets.filteredPbf?.let { output ->
            val result =
                withContext(Dispatchers.IO) {
                    runExportWorker(
                        sourceInputs,
                        output,
                        geographicBounds,
                        geographicAreas,
                        progress,
                        generatedSources,
                        runningJob,
                    )
                }
            exportedByPath.putAll(result.outputs)
            logs.add(result.logPath)
            withContext(Dispatchers.IO) { readPbfHeader(output) }
            // Throws CancellationException if the job was cancelled during the step, which leads
            // to the Idle state below.
            currentCoroutineContext().ensureActive()
        }
        // This is the same condition as willFilterSources without the filtered PBF part: a
        // Mapsforge map, or a POI file generated from map data.
        if (willFilterSources && (targets.mapsforgeMap != null || (targets.mapsforgePoi != null && companionPoiSources.isEmpty()))) {
            // The input is the filtered PBF if one was written. Otherwise it is the sole input
            // when it qualifies under the same rule as cropRequired, and in every other case the
            // data is cropped into a temporary file.
            val source =
                targets.filteredPbf ?: run {
                    val soleSource = selectedMapSources.singleOrNull()
                    if (
                        sourceInputs.size == 1 &&
                        (
                            (soleSource?.format?.isOsmData == true && fullFileSelection) ||
                                soleSource?.format == InputFormat.MAPSFORGE_MAP
                            )
                    ) {
                        sourceInputs.single()
                    } else {
                        // Reuses the conversion directory if one exists; the callback records a
                        // newly created directory for cleanup.
                        val directory =
                            cropDirectory ?: withContext(Dispatchers.IO) {
                                createTemporaryCropDirectory { created -> cropDirectory = created }
                            }
                        cropDirectory = directory
                        // prepared is set before cropping starts, so a partly written file is
                        // still deleted on failure.
                        directory.resolve("ausschnitt.osm.pbf").also { created ->
                            prepared = created
                            val result =
                                withContext(Dispatchers.IO) {
                                    cropResult(
                                        sourceInputs,
                                        created,
                                        geographicBounds,
                                        geographicAreas,
                                        progress,
                                        generatedSources,
                                        runningJob,
                                    )
                                }
                            logs.add(result.logPath)
                            withContext(Dispatchers.IO) { readPbfHeader(created) }
                            currentCoroutineContext().ensureActive()
                        }
                    }
                }
            // POI data comes from map data only when no companion POI sources exist; otherwise the
            // separate POI step below handles it.
            val generatedPoi =
                targets.mapsforgePoi?.takeIf { companionPoiSources.isEmpty() }
            val mapProgress = targets.mapsforgeMap?.let { progressTracker.listener("map") }
            val poiProgress = generatedPoi?.let { progressTracker.listener("poi") }
            // Disk-based processing is requested whenever any selected source was Mapsforge.
            val preferDiskProcessing =
                selectedMapSources.any { source ->
                    source.format == InputFormat.MAPSFORGE_MAP
                }
            val profile = ExportResourcePolicy.detect()
            val results =
                if (targets.mapsforgeMap != null && generatedPoi != null && profile.parallelMapsforgeOutputs) {
                    coroutineScope {
                            results(
                                mapsforgeInput = source,
                                targets = targets,
                                geographicBounds = geographicBounds,
                                preferDiskProcessor = preferDiskProcessing,
                                mapProgress = requireNotNull(mapProgress),
                                contentSelection = contentSelection,
                                exportSelection = exportSelection,
                                currentJob = runningJob,
                                generatedPoiOutput = generatedPoi,
                                poiProgress = poiProgress,
                            )
                    }
                } else {
                    // At least one listener exists here, because the enclosing condition
                    // guarantees a map target or a generated POI target.
                    val defaultProgress = requireNotNull(mapProgress ?: poiProgress)
                    listOf(
                        withContext(Dispatchers.IO) {
                            mapsforgeResult(
                                mapsforgeInput = source,
                                targets = targets,
                                generatedPoiOutput = generatedPoi,
                                geographicBounds = geographicBounds,
                                preferDiskProcessor = preferDiskProcessing,
                                defaultProgress = defaultProgress,
                                contentSelection = contentSelection,
                                exportSelection = exportSelection,
                                currentJob = runningJob,
                            )
                        },
                    )
                }
            // Both paths yield a list, so one or two results are merged the same way.
            results.forEach { result ->
                exportedByPath.putAll(result.outputs)
                logs.add(result.logPath)
            }
            currentCoroutineContext().ensureActive()
        }
        // Each companion POI source is paired with the schema version whose metadata version
        // matches the source's.
        if (targets.mapsforgePoi != null && companionPoiSources.isNotEmpty()) {
            val poiInputs =
                companionPoiSources.map { source ->
                    Path.of(source.processingPath) to PoiSchemaVersion.entries.single {
                        it.metadataVersion == requireNotNull(source.mapsforgePoiMetadata).schemaVersion
                    }
                }
            val result =
                withContext(Dispatchers.IO) {
                    poiResult(
                        poiInputs,
                        targets,
                        geographicAreas,
                        progressTracker,
                        exportSelection,
                        runningJob,
                    )
                }
            exportedByPath.putAll(result.outputs)
            logs.add(result.logPath)
            currentCoroutineContext().ensureActive()
        }
        // A missing elevation source throws IllegalArgumentException, which becomes a Failed state
        // with this message.
        targets.elevationData?.let { output ->
            require(elevationSources.isNotEmpty()) {
                "F\u00fcr die gew\u00e4hlte H\u00f6hendatenausgabe fehlt eine H\u00f6hendatenquelle."
            }
            val result =
                withContext(Dispatchers.IO) {
                    runElevationWorker(
                        elevationSources,
                        output,
                        geographicAreas,
                        progressTracker,
                        exportSelection,
                        runningJob,
                    )
                }
            exportedByPath.putAll(result.outputs)
            logs.add(result.logPath)
            currentCoroutineContext().ensureActive()
        }
        // The raster output likewise requires at least one image source before its worker starts.
        targets.rasterImage?.let { output ->
            require(rasterImageSources.isNotEmpty()) {
                "F\u00fcr die gew\u00e4hlte Orthofoto-Ausgabe fehlt eine Bildrasterquelle."
            }
            val result =
                withContext(Dispatchers.IO) {
                    runRasterWorker(rasterImageSources, output, geographicAreas, progressTracker, runningJob)
                }
            exportedByPath.putAll(result.outputs)
            logs.add(result.logPath)
            currentCoroutineContext().ensureActive()
        }
        // Validation runs on every export, and its returned elevation metadata is passed on to
        // packaging.
        progressTracker.start("validate", strings.get("phase.validation"))
        val elevationMetadata =
            withContext(Dispatchers.IO) {
                validateExportOutputs(
                    targets,
                    geographicBounds,
                    exportSelection,
                )
            }
        progressTracker.complete("validate")
        targets.mapToolsPackage?.let { output ->
            progressTracker.start("package", strings.get("phase.packaging"))
            val result =
                withContext(Dispatchers.IO) {
                    packageResult(
                        packageTarget = output,
                        targets = targets,
                        geographicBounds = geographicBounds,
                        elevationMetadata = elevationMetadata,
                        exportSelection = exportSelection,
                        currentJob = runningJob,
                        progressTracker = progressTracker,
                        strings = strings,
                    )
                }
            // The package is recorded under its single path and size, next to the individual
            // outputs.
            exportedByPath[result.path] = result.sizeBytes
            progressTracker.complete("package")
        }
        // mutableMapOf keeps insertion order, so outputs are listed in the order the steps
        // produced them.
        val outputs =
            exportedByPath.map { (path, bytes) ->
                ExportedOutput(path, bytes)
            }
        // The state is set to Completed before the callback, so the callback sees the finished
        // state.
        exportState.value = ExportUiState.Completed(outputs, logs)
        onExportCompleted(outputs.map { it.path })
    } catch (cancellation: CancellationException) {
        // Cancellation resets the UI to Idle and is rethrown so that it still propagates to the
        // caller.
        exportState.value = ExportUiState.Idle
        throw cancellation
    } catch (failure: WorkerExecutionException) {
        exportState.value =
            ExportUiState.Failed(
                failure.message ?: strings.get("error.worker_unknown"),
                listOf(failure.logPath),
            )
    } catch (failure: Exception) {
        // Any other failure is reported without logs, using its message or a generic fallback.
        exportState.value =
            ExportUiState.Failed(failure.message ?: strings.get("error.worker_unknown"))
    } finally {
        // NonCancellable lets cleanup run even when the export was cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            cleanupTemporaryInputs(prepared, generatedSources, cropDirectory)
        }
        // The job is cleared last, on every outcome, so a new export can be started.
        exportJob.value = null
    }
}
