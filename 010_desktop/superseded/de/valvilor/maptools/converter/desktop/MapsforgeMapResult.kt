/*
 * Starts a worker that writes only the mapsforge map target from the given input. POI output is
 * turned off by passing null for it.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import java.nio.file.Path
import kotlinx.coroutines.Job

/**
 * This fails fast before any work starts: a null input throws from !!, and a null callback throws
 * from requireNotNull. Both selection states are read once, here, so later edits do not reach a
 * running worker. Cancellation is reported only when a job was given and is no longer active; with
 * a null job the worker is never told to stop.
 */
internal fun mapsforgeMapResult(
    mapsforgeInput: Path?,
    targets: ExportTargets,
    geographicBounds: GeoBounds,
    preferDiskProcessor: Boolean,
    mapProgress: ((String) -> Unit)?,
    contentSelection: MutableState<ContentSelection>,
    exportSelection: MutableState<ExportSelection>,
    currentJob: Job?,
): WorkerResult = WorkerLauncher.mapsforge(
    mapsforgeInput = mapsforgeInput!!,
    mapForgeMap = targets.mapsforgeMap,
    poiForgeMap = null,
    geographicBounds = geographicBounds,
    contentSelection = contentSelection.value,
    mapFormatVersion = exportSelection.value.mapFormatVersion,
    poiSchemaVersion = exportSelection.value.poiSchemaVersion,
    preferDiskProcessor = preferDiskProcessor,
    onProgress = requireNotNull(mapProgress),
    isCancelled = { currentJob != null && !currentJob.isActive },
)
