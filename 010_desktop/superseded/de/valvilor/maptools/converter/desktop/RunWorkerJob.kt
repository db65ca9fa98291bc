/*
 * Writes the PBF output through WorkerLauncher, choosing a crop when there is one source and a
 * combine otherwise. Both calls get the same bounds, areas, progress callback and cancel check.
 * The check cancels only for a job that exists and is inactive.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import kotlinx.coroutines.Job
import java.nio.file.Path

private fun runWorkerJob(
    effectiveSourcePaths: List<Path>,
    pbfOutput: Path,
    geographicBounds: GeoBounds?,
    geographicAreas: List<GeoSelectionRegion>,
    prepareProgress: (String) -> Unit,
    temporarySourceInputs: List<Path>,
    currentJob: Job?,
): WorkerResult = if (effectiveSourcePaths.size == 1) {
    // single() cannot fail here, because this branch runs only when the list has exactly one path.
    WorkerLauncher.cropPbf(
        inputPath = effectiveSourcePaths.single(),
        outputPath = pbfOutput,
        bounds = geographicBounds,
        geographicAreas = geographicAreas,
        progressListener = prepareProgress,
        shouldCancel = { !(currentJob?.isActive ?: true) },
    )
} else {
    // Also runs for an empty source list. The temporary inputs are passed as a set of drive-backed
    // paths, so duplicates collapse.
    WorkerLauncher.combinePbf(
        inputPaths = effectiveSourcePaths,
        outputPath = pbfOutput,
        bounds = geographicBounds,
        geographicAreas = geographicAreas,
        driveBackedInputPaths = temporarySourceInputs.toSet(),
        progressListener = prepareProgress,
        shouldCancel = { !(currentJob?.isActive ?: true) },
    )
}
