/*
 * Hands the vector PBF, elevation and raster exports to WorkerLauncher as suspend calls that each
 * return a WorkerResult. Each call passes the shared list of selected regions and sends log lines
 * to a progress callback. Each call also checks for cancellation through a lambda that returns
 * true only when the Job is non-null and no longer active, so a null Job never cancels.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.InputFileInfo
import java.nio.file.Path
import kotlinx.coroutines.Job

/** Crops a single source, or combines several sources, into the bounded PBF output. */
internal suspend fun runExportWorker(
    effectiveSourcePaths: List<Path>,
    pbfOutput: Path,
    geographicBounds: GeoBounds,
    geographicAreas: List<GeoSelectionRegion>,
    prepareProgress: (String) -> Unit,
    temporarySourceInputs: List<Path>,
    currentJob: Job?,
): WorkerResult = if (effectiveSourcePaths.size == 1) {
    // This branch runs only when exactly one path is given, so single() cannot throw here. An
    // empty list falls through to combinePbf.
    WorkerLauncher.cropPbf(
        input = effectiveSourcePaths.single(),
        output = pbfOutput,
        bounds = geographicBounds,
        areas = geographicAreas,
        onLogLine = prepareProgress,
        isCancelled = { currentJob?.isActive == false },
    )
} else {
    // The temporary inputs become a set, so duplicate paths count once. The combine step can use
    // it to tell which inputs are already cropped.
    WorkerLauncher.combinePbf(
        inputs = effectiveSourcePaths,
        output = pbfOutput,
        bounds = geographicBounds,
        areas = geographicAreas,
        preCroppedInputs = temporarySourceInputs.toSet(),
        onLogLine = prepareProgress,
        isCancelled = { currentJob?.isActive == false },
    )
}

/**
 * The output format is read from the state when this call runs, so a later change to the selection
 * does not affect a running worker.
 */
internal suspend fun runElevationWorker(
    elevationSources: List<InputFileInfo>,
    elevationTarget: Path,
    geographicAreas: List<GeoSelectionRegion>,
    progressTracker: ExportProgressTracker,
    exportSelectionDelegate: MutableState<ExportSelection>,
    currentJob: Job?,
): WorkerResult = WorkerLauncher.elevation(
    inputs = elevationSources.map { source -> Path.of(source.processingPath) },
    output = elevationTarget,
    outputFormat = exportSelectionDelegate.value.elevationOutputFormat,
    areas = geographicAreas,
    onLogLine = progressTracker.listener("elevation"),
    isCancelled = { currentJob?.isActive == false },
)

/**
 * Each source's processingPath is turned into a Path, and log lines are tagged "raster-image" for
 * the progress tracker.
 */
internal suspend fun runRasterWorker(
    rasterImageSources: List<InputFileInfo>,
    rasterTarget: Path,
    geographicAreas: List<GeoSelectionRegion>,
    progressTracker: ExportProgressTracker,
    currentJob: Job?,
): WorkerResult = WorkerLauncher.rasterImage(
    inputs = rasterImageSources.map { source -> Path.of(source.processingPath) },
    output = rasterTarget,
    areas = geographicAreas,
    onLogLine = progressTracker.listener("raster-image"),
    isCancelled = { currentJob?.isActive == false },
)
