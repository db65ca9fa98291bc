/*
 * Turns one or more PBF sources into a single temporary PBF cut to the selected bounds and areas,
 * using a worker.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import java.nio.file.Path
import kotlinx.coroutines.Job

internal suspend fun cropResult(
    effectiveSourcePaths: List<Path>,
    temporaryInput: Path,
    geographicBounds: GeoBounds,
    geographicAreas: List<GeoSelectionRegion>,
    prepareProgress: (String) -> Unit,
    temporarySourceInputs: List<Path>,
    currentJob: Job?,
) = if (effectiveSourcePaths.size == 1) {
    // A single source is only cropped.
    WorkerLauncher.cropPbf(
        effectiveSourcePaths.single(),
        temporaryInput,
        geographicBounds,
        geographicAreas,
        onLogLine = prepareProgress,
        isCancelled = { currentJob?.isActive == false },
    )
} else {
    // Several sources, and also an empty list, are combined. The temporary source inputs go along
    // as a set, so duplicate paths collapse. In both branches cancellation is reported only when a
    // job exists and is no longer active, so a null job never cancels.
    WorkerLauncher.combinePbf(
        effectiveSourcePaths,
        temporaryInput,
        geographicBounds,
        geographicAreas,
        temporarySourceInputs.toSet(),
        onLogLine = prepareProgress,
        isCancelled = { currentJob?.isActive == false },
    )
}
