/*
 * Validates each export output present in the targets against the selected formats and bounds,
 * returning elevation metadata for the later packaging step.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ElevationMetadata
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds

internal fun validateExportOutputs(
    targets: ExportTargets,
    geographicBounds: GeoBounds,
    exportSelection: MutableState<ExportSelection>
): ElevationMetadata? {
    // Absent outputs are skipped.
    targets.mapsforgeMap?.let {
        ExportOutputValidator.validateMapsforgeMap(it, geographicBounds, exportSelection.value.mapFormatVersion)
    }
    targets.mapsforgePoi?.let { ExportOutputValidator.validateMapsforgePoi(it, exportSelection.value.poiSchemaVersion) }
    // Uses the first metadata entry from validation, or null when there is no elevation output or
    // validation returns none.
    val elevationMetadata = targets.elevationData?.let {
        ExportOutputValidator.validateElevation(it, exportSelection.value.elevationOutputFormat).firstOrNull()
    }
    targets.rasterImage?.let { ExportOutputValidator.validateRasterImage(it) }
    return elevationMetadata
}
