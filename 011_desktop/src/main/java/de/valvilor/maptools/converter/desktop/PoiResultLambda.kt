/*
 * Starts a Mapsforge worker run that writes only POI output. It passes null as the map target and
 * never prefers disk processing.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import kotlinx.coroutines.Job
import java.nio.file.Path

/**
 * Both mapsforgeInput and poiProgress must be non-null, or !! and requireNotNull throw while the
 * arguments are evaluated. A null currentJob means the run is never reported as cancelled.
 */
internal suspend fun poiResult(
    mapsforgeInput: Path?,
    generatedPoiOutput: Path,
    geographicBounds: GeoBounds,
    poiProgress: ((String) -> Unit)?,
    contentSelection: MutableState<ContentSelection>,
    exportSelection: MutableState<ExportSelection>,
    currentJob: Job?
): WorkerResult = WorkerLauncher.mapsforge(
    mapsforgeInput!!, null, generatedPoiOutput, geographicBounds,
    contentSelection.value,
    exportSelection.value.mapFormatVersion, exportSelection
        .value.poiSchemaVersion, false, onLogLine = requireNotNull(poiProgress)
) { currentJob?.isActive == false }
