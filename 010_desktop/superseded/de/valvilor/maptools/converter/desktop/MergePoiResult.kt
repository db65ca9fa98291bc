/*
 * Merges several POI files, each paired with its own schema version, into the single target
 * mapsforgePoi. The output schema comes from the current export selection.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import java.nio.file.Path
import kotlinx.coroutines.Job

/**
 * Progress goes through the tracker under the "poi" key. The output schema can differ from the
 * schemas of the inputs. A null job means the cancellation check always returns false.
 */
internal fun mergePoiResult(
    poiInputs: List<Pair<Path, PoiSchemaVersion>>,
    targets: ExportTargets,
    geographicAreas: List<GeoSelectionRegion>,
    progressTracker: ExportProgressTracker,
    exportSelection: MutableState<ExportSelection>,
    currentJob: Job?,
): WorkerResult = WorkerLauncher.mergePoi(
    poiInputs = poiInputs,
    outputTarget = targets.mapsforgePoi,
    outputSchema = exportSelection.value.poiSchemaVersion,
    geographicAreas = geographicAreas,
    onProgress = progressTracker.listener("poi"),
    isCancelled = { currentJob != null && !currentJob.isActive },
)
