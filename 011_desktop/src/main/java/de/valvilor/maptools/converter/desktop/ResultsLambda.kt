/*
 * Runs the map export and the POI export as two parallel IO tasks over the same input and bounds,
 * and returns both worker results together.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.nio.file.Path

internal suspend fun results(
    mapsforgeInput: Path,
    targets: ExportTargets,
    geographicBounds: GeoBounds,
    preferDiskProcessor: Boolean,
    mapProgress: (String) -> Unit,
    contentSelection: MutableState<ContentSelection>,
    exportSelection: MutableState<ExportSelection>,
    currentJob: Job?,
    generatedPoiOutput: Path,
    poiProgress: ((String) -> Unit)?
): List<WorkerResult> = coroutineScope {
    // coroutineScope ties the two tasks together: if either one throws, for example poiResult on a
    // null poiProgress, the other is cancelled and the exception propagates.
    val mapDeferred = async(Dispatchers.IO) {
        mapResult(
            mapsforgeInput, targets, geographicBounds, preferDiskProcessor,
            mapProgress, contentSelection, exportSelection, currentJob
        )
    }
    val poiDeferred = async(Dispatchers.IO) {
        poiResult(
            mapsforgeInput, generatedPoiOutput, geographicBounds,
            poiProgress, contentSelection, exportSelection, currentJob
        )
    }
    // Awaiting in a fixed order means the list always holds the map result first and the POI
    // result second, whichever task finishes first.
    listOf(mapDeferred.await(), poiDeferred.await())
}
