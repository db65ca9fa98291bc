/*
 * Adapts changeGeoTiffRole into a callback that takes the target input file and its new role. The
 * shared Compose states given at construction are passed through unchanged on every invocation.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ExportSelection
import de.valvilor.maptools.converter.core.GeoTiffRoleSelection
import de.valvilor.maptools.converter.core.InputFileInfo
import de.valvilor.maptools.converter.core.MapSelectionShape

/**
 * The function type is implemented by delegating to the lambda, which captures the constructor
 * parameters directly.
 */
private class GeoTiffRoleChange(
    private val strings: AppStrings, private val inputFiles: MutableState<List<InputFileInfo>>,
    private val exportSelection: MutableState<ExportSelection>,
    private val inputErrors: MutableState<List<InputFileRejection>>,
    private val selectedAreas: MutableState<List<MapSelectionShape>>,
    private val exportState: MutableState<ExportUiState>,
    private val furthestVisitedStep: MutableState<WorkflowStep>
) : (InputFileInfo, GeoTiffRoleSelection) -> Unit by { target, role ->
    changeGeoTiffRole(
        strings, inputFiles, exportSelection, inputErrors, selectedAreas, exportState,
        furthestVisitedStep, target, role
    )
}
