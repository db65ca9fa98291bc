/*
 * Runs the Mapsforge map worker on a prepared input, writing to the map target of the export
 * targets.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ContentSelection
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import java.nio.file.Path
import kotlinx.coroutines.Job

/**
 * Reads both selection states once, when the arguments are evaluated, so later edits do not affect
 * a running export. A null mapProgress makes requireNotNull throw IllegalArgumentException before
 * the worker starts.
 */
internal suspend fun mapResult(
    mapsforgeInput: Path,
    targets: ExportTargets,
    geographicBounds: GeoBounds,
    preferDiskProcessor: Boolean,
    mapProgress: ((String) -> Unit)?,
    contentSelection: MutableState<ContentSelection>,
    exportSelection: MutableState<ExportSelection>,
    currentJob: Job?,
) = WorkerLauncher.mapsforge(
    mapsforgeInput,
    targets.mapsforgeMap,
    null,
    geographicBounds,
    contentSelection.value,
    exportSelection.value.mapFormatVersion,
    exportSelection.value.poiSchemaVersion,
    preferDiskProcessor,
    onLogLine = requireNotNull(mapProgress),
    isCancelled = { currentJob?.isActive == false },
)
