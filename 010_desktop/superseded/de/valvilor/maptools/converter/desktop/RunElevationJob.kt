/*
 * Starts an elevation export through WorkerLauncher, converting each source's path string to a
 * Path and taking the output format from the current export selection.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.InputFileInfo
import kotlinx.coroutines.Job
import java.nio.file.Path

/**
 * Progress is reported under the "elevation" key. The cancel check is true only when a job exists
 * and is no longer active, so a null job never cancels.
 */
private fun runElevationJob(
    elevationSources: List<InputFileInfo>,
    elevationTarget: Path,
    geographicAreas: List<GeoSelectionRegion>,
    progressTracker: ExportProgressTracker,
    exportSelectionDelegate: MutableState<ExportSelection>,
    currentJob: Job?,
): WorkerResult = WorkerLauncher.elevation(
    inputPaths = elevationSources.map { Path.of(it.path) },
    outputPath = elevationTarget,
    outputFormat = exportSelectionDelegate.value.elevationOutputFormat,
    geographicAreas = geographicAreas,
    progressListener = progressTracker.listener("elevation"),
    shouldCancel = { !(currentJob?.isActive ?: true) },
)
