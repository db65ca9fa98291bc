/*
 * Starts a Mapsforge worker run for the map target, which can also write POI output, and forwards
 * its log lines to defaultProgress.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import kotlinx.coroutines.Job
import java.nio.file.Path

/**
 * mapsforgeInput must be non-null, or !! throws before the worker starts. The trailing lambda
 * reports cancellation only when a job exists and is no longer active, so a null currentJob is
 * never treated as cancelled.
 */
internal suspend fun mapsforgeResult(
    mapsforgeInput: Path?,
    targets: ExportTargets,
    generatedPoiOutput: Path?,
    geographicBounds: GeoBounds,
    preferDiskProcessor: Boolean,
    defaultProgress: (String) -> Unit,
    contentSelection: MutableState<ContentSelection>,
    exportSelection: MutableState<ExportSelection>,
    currentJob: Job?
): WorkerResult = WorkerLauncher.mapsforge(
    mapsforgeInput!!, targets.mapsforgeMap, generatedPoiOutput,
    geographicBounds, contentSelection.value,
    exportSelection.value.mapFormatVersion, exportSelection
        .value.poiSchemaVersion, preferDiskProcessor,
        onLogLine = defaultProgress
) { currentJob?.isActive == false }
