/*
 * Passes Mapsforge export settings to WorkerLauncher.mapsforge, reading the content and export
 * selections from their state holders at call time and using targets.mapsforgeMap as the map
 * target.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import java.nio.file.Path
import kotlinx.coroutines.Job

/**
 * mapsforgeInput must be non-null or the !! throws, and the final lambda returns true only when a
 * job exists and is no longer active.
 */
internal fun mapsforgeResults(
    mapsforgeInput: Path?,
    targets: ExportTargets,
    generatedPoiOutput: Path,
    geographicBounds: GeoBounds?,
    preferDiskProcessor: Boolean,
    defaultProgress: (String) -> Unit,
    contentSelectionDelegate: MutableState<ContentSelection>,
    exportSelectionDelegate: MutableState<ExportSelection>,
    currentJob: Job?,
): WorkerResult =
    WorkerLauncher.mapsforge(
        mapsforgeInput!!,
        targets.mapsforgeMap,
        generatedPoiOutput,
        geographicBounds,
        contentSelectionDelegate.value,
        exportSelectionDelegate.value.mapFormatVersion,
        exportSelectionDelegate.value.poiSchemaVersion,
        preferDiskProcessor,
        onProgress = defaultProgress,
    ) { currentJob?.isActive == false }
