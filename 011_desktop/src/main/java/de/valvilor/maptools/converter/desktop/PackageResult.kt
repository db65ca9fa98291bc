/*
 * Builds a package request from already validated export outputs and the current format selection,
 * then writes the package while reporting packaging progress.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ElevationMetadata
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds
import java.nio.file.Path
import kotlinx.coroutines.Job

/**
 * Throws if targets has no package title, and format versions are read from exportSelection when
 * the request is built. Progress is done divided by total, so 3 of 12 steps reports 0.25 under the
 * package phase. Cancellation is seen once the job stops being active, never when the job is null.
 */
internal suspend fun packageResult(
    packageTarget: Path,
    targets: ExportTargets,
    geographicBounds: GeoBounds,
    elevationMetadata: ElevationMetadata?,
    exportSelection: MutableState<ExportSelection>,
    currentJob: Job?,
    progressTracker: ExportProgressTracker,
    strings: AppStrings
): MapToolsPackageResult = MapToolsPackageWriter.create(
    request = MapToolsPackageRequestFactory.fromValidatedOutputs(
        target = packageTarget,
        title = requireNotNull(targets.packageTitle),
        producerVersion = AppMetadata.version,
        bounds = geographicBounds,
        mapOutput = targets.mapsforgeMap,
        mapFormatVersion = exportSelection.value.mapFormatVersion,
        poiOutput = targets.mapsforgePoi,
        poiSchemaVersion = exportSelection.value.poiSchemaVersion,
        elevationOutput = targets.elevationData,
        elevationFormat = exportSelection.value.elevationOutputFormat,
        elevationMetadata = elevationMetadata
    ),
    isCancelled = { currentJob?.isActive == false }
) { done, total ->
    progressTracker.progress(
        "package",
        done.toDouble() / total,
        strings.get("phase.packaging")
    )
}
