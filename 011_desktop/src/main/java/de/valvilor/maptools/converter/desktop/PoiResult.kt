/*
 * Merges several POI inputs, each tagged with its schema version, into the POI target in the
 * selected schema version.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.PoiSchemaVersion
import java.nio.file.Path
import kotlinx.coroutines.Job

/**
 * Fails with IllegalArgumentException if no POI target is set. Log lines go to the tracker under
 * the "poi" key.
 */
internal suspend fun poiResult(
    poiInputs: List<Pair<Path, PoiSchemaVersion>>,
    targets: ExportTargets,
    geographicAreas: List<GeoSelectionRegion>,
    progressTracker: ExportProgressTracker,
    exportSelection: MutableState<ExportSelection>,
    currentJob: Job?,
) = WorkerLauncher.mergePoi(
    poiInputs,
    requireNotNull(targets.mapsforgePoi),
    exportSelection.value.poiSchemaVersion,
    geographicAreas,
    onLogLine = progressTracker.listener("poi"),
    isCancelled = { currentJob?.isActive == false },
)
