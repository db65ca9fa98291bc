package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import java.nio.file.Path
import kotlinx.coroutines.Job

private suspend fun cropResult(
    effectiveSourcePaths: List<Path>,
    temporaryInput: Path,
    geographicBounds: GeoBounds?,
    geographicAreas: List<GeoSelectionRegion>,
    prepareProgress: (String) -> Unit,
    temporarySourceInputs: List<Path>,
    currentJob: Job?,
) = if (effectiveSourcePaths.size == 1) {
    // Exactly one source is cropped directly, so single() cannot throw here.
    WorkerLauncher.cropPbf(
        effectiveSourcePaths.single(),
        temporaryInput,
        geographicBounds,
        geographicAreas,
        progressListener = prepareProgress,
        cancelRequested = { currentJob?.isActive == false },
    )
} else {
    // Empty or multiple source lists are combined, and the set drops duplicate temporary inputs.
    WorkerLauncher.combinePbf(
        effectiveSourcePaths,
        temporaryInput,
        geographicBounds,
        geographicAreas,
        temporarySourceInputs.toSet(),
        progressListener = prepareProgress,
        cancelRequested = { currentJob?.isActive == false },
    )
}
