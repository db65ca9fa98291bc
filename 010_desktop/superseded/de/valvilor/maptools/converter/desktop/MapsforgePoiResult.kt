/*
 * Starts a worker that writes only a POI file from a mapsforge input. The map output is turned off
 * with null, and the POI goes to generatedPoiOutput.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import java.nio.file.Path
import kotlinx.coroutines.Job

/**
 * preferDiskProcessor is always false here, whatever the caller chose for the map task. As with
 * the map task, a null input or callback throws at once, and the selection values are read once
 * when the call is made.
 */
internal fun mapsforgePoiResult(
    mapsforgeInput: Path?,
    generatedPoiOutput: Path,
    geographicBounds: GeoBounds,
    poiProgress: ((String) -> Unit)?,
    contentSelection: MutableState<ContentSelection>,
    exportSelection: MutableState<ExportSelection>,
    currentJob: Job?,
): WorkerResult = WorkerLauncher.mapsforge(
    mapsforgeInput = mapsforgeInput!!,
    mapForgeMap = null,
    poiForgeMap = generatedPoiOutput,
    geographicBounds = geographicBounds,
    contentSelection = contentSelection.value,
    mapFormatVersion = exportSelection.value.mapFormatVersion,
    poiSchemaVersion = exportSelection.value.poiSchemaVersion,
    preferDiskProcessor = false,
    onProgress = requireNotNull(poiProgress),
    isCancelled = { currentJob != null && !currentJob.isActive },
)
