/*
 * Runs a worker that materializes one Mapsforge source into a given output path. The worker is
 * limited to the given bounds and selection areas, and it streams log lines to a callback.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.InputFileInfo
import java.nio.file.Path
import kotlinx.coroutines.Job

/**
 * materialized must be non-null, and a null job never reports cancellation.
 */
internal suspend fun materializeSource(
    source: InputFileInfo,
    materialized: Path?,
    geographicBounds: GeoBounds,
    index: Int,
    geographicAreas: List<GeoSelectionRegion>,
    sourceProgress: (String) -> Unit,
    currentJob: Job?
): WorkerResult = WorkerLauncher.materializeMapsforgeSource(
    input = Path.of(source.processingPath),
    output = materialized!!,
    bounds = geographicBounds,
    namespace = index,
    areas = geographicAreas,
    onLogLine = sourceProgress,
    isCancelled = { currentJob?.isActive == false }
)
