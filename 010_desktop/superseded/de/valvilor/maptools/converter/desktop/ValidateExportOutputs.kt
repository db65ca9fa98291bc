/*
 * Validates each export output that has a target path and skips targets that are null. The
 * expected versions and format come from the export selection state, read at the moment each check
 * runs.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoBounds

private fun validateExportOutputs(
    targets: ExportTargets,
    geographicBounds: GeoBounds?,
    exportSelectionDelegate: MutableState<ExportSelection>,
) {
    // The map check also gets the geographic bounds, which may be null, and the expected map file
    // version.
    targets.mapsforgeMap?.let { mapPath ->
        ExportOutputValidator.validateMapsforgeMap(
            path = mapPath,
            geographicBounds = geographicBounds,
            expectedFileVersion = exportSelectionDelegate.value.mapFormatVersion,
        )
    }
    // The POI check compares against the selected POI schema version.
    targets.mapsforgePoi?.let { poiPath ->
        ExportOutputValidator.validateMapsforgePoi(
            path = poiPath,
            expectedVersion = exportSelectionDelegate.value.poiSchemaVersion,
        )
    }
    // The elevation check uses the selected elevation output format.
    targets.elevationData?.let { elevationPath ->
        ExportOutputValidator.validateElevation(
            path = elevationPath,
            outputFormat = exportSelectionDelegate.value.elevationOutputFormat,
        )
    }
}
