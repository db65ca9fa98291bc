/*
 * Runs a map conversion and a POI conversion of one mapsforge input at the same time and collects
 * both outcomes. Each task is started with async on Dispatchers.IO in the caller's scope. The two
 * tasks share the same bounds, the same selection states and the same job for cancellation checks.
 * Results are awaited in a fixed order: map first, then POI.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.mapAndPoiResults(
    mapsforgeInput: Path?,
    targets: ExportTargets,
    geographicBounds: GeoBounds,
    preferDiskProcessor: Boolean,
    mapProgress: ((String) -> Unit)?,
    contentSelection: MutableState<ContentSelection>,
    exportSelection: MutableState<ExportSelection>,
    currentJob: Job?,
    generatedPoiOutput: Path,
    poiProgress: ((String) -> Unit)?,
): List<WorkerResult> {
    // The map task is started without waiting, so the POI task below begins while it runs;
    // awaiting here would make the two run one after the other.
    val mapResult = async(Dispatchers.IO) {
        mapsforgeMapResult(
            mapsforgeInput = mapsforgeInput,
            targets = targets,
            geographicBounds = geographicBounds,
            preferDiskProcessor = preferDiskProcessor,
            mapProgress = mapProgress,
            contentSelection = contentSelection,
            exportSelection = exportSelection,
            currentJob = currentJob,
        )
    }
    // Of the two progress callbacks, only poiProgress reaches this task, so the map and POI tasks
    // report separately.
    val poiResult = async(Dispatchers.IO) {
        mapsforgePoiResult(
            mapsforgeInput = mapsforgeInput,
            generatedPoiOutput = generatedPoiOutput,
            geographicBounds = geographicBounds,
            poiProgress = poiProgress,
            contentSelection = contentSelection,
            exportSelection = exportSelection,
            currentJob = currentJob,
        )
    }
    // The list order is fixed as map then POI, whichever task finishes first. If the map task
    // throws, its await rethrows before the POI result is read.
    return listOf(mapResult.await(), poiResult.await())
}
