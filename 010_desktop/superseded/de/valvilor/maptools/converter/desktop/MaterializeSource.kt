/*
 * Writes one Mapsforge source to the materialized path by passing its path, bounds, areas and
 * index to the worker launcher.
 */
package de.valvilor.maptools.converter.desktop

import de.valvilor.maptools.converter.core.GeoBounds
import de.valvilor.maptools.converter.core.GeoSelectionRegion
import de.valvilor.maptools.converter.core.InputFileInfo
import java.nio.file.Path
import kotlinx.coroutines.Job

/**
 * Path.of throws on an unparsable path string, and cancellation is reported only once currentJob
 * exists and is no longer active.
 */
@Suppress("LongParameterList")
private suspend fun materializeSource(
    source: InputFileInfo,
    materialized: Path,
    geographicBounds: GeoBounds?,
    index: Int,
    geographicAreas: List<GeoSelectionRegion>,
    sourceProgress: (String) -> Unit,
    currentJob: Job?,
): WorkerResult =
    WorkerLauncher.materializeMapsforgeSource(
        source = Path.of(source.path),
        output = materialized,
        geographicBounds = geographicBounds,
        index = index,
        geographicAreas = geographicAreas,
        progress = sourceProgress,
        isCanceled = { currentJob?.isActive == false },
    )
