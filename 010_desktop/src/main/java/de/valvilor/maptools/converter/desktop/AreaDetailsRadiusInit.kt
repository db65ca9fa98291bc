/*
 * Puts the circle radius, formatted for editing, into the radius text field when the selected
 * shape is a circle.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.CircleSelection
import de.valvilor.maptools.converter.core.MapSelectionShape

internal fun initAreaDetailsRadius(
    selectedArea: MapSelectionShape,
    measurements: MeasurementFormatter,
    radiusText: MutableState<String>
) {
    // For any other shape the field keeps its current text.
    if (selectedArea is CircleSelection) {
        radiusText.value =
            measurements.formatEditableRadius(selectedArea.radiusKilometers)
    }
}
