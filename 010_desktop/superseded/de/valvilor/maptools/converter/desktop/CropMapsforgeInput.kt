/*
 * Builds the single prepared input file at temporaryInput, choosing a crop or a combine worker by
 * the number of source paths. Both branches apply the same bounds and areas, report through
 * prepareProgress and poll the job for cancellation.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import java.nio.file.Path
import kotlinx.coroutines.Job

@Suppress("LongParameterList")
private suspend fun cropMapsforgeInput(
    effectiveSourcePaths: List<Path>,
    temporaryInput: Path,
    geographicBounds: GeoBounds?,
    geographicAreas: List<GeoSelectionRegion>,
    prepareProgress: (String) -> Unit,
    temporarySourceInputs: List<Path>,
    currentJob: Job?,
): WorkerResult =
    if (effectiveSourcePaths.size == 1) {
        // Exactly one source is cropped directly, and temporarySourceInputs is ignored here; a
        // null job never counts as canceled.
        WorkerLauncher.cropPbf(
            input = effectiveSourcePaths.single(),
            output = temporaryInput,
            geographicBounds = geographicBounds,
            geographicAreas = geographicAreas,
            progress = prepareProgress,
            isCanceled = { currentJob?.isActive == false },
        )
    } else {
        // An empty list also lands here, as does any count above one; the temporary inputs are
        // passed as a set.
        WorkerLauncher.combinePbf(
            inputs = effectiveSourcePaths,
            output = temporaryInput,
            geographicBounds = geographicBounds,
            geographicAreas = geographicAreas,
            temporaryInputs = temporarySourceInputs.toSet(),
            progress = prepareProgress,
            isCanceled = { currentJob?.isActive == false },
        )
    }
