/*
 * Fills the four editable bound text fields from the selected bounds and clears any bounds error.
 * With no selection, every field becomes empty.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.GeoBounds

internal fun initAreaDetailsBounds(
    selectedBounds: GeoBounds?,
    westText: MutableState<String>,
    southText: MutableState<String>,
    eastText: MutableState<String>,
    northText: MutableState<String>,
    boundsError: MutableState<String?>
) {
    westText.value = selectedBounds?.west?.formatEditableCoordinate().orEmpty()
    southText.value = selectedBounds?.south?.formatEditableCoordinate().orEmpty()
    eastText.value = selectedBounds?.east?.formatEditableCoordinate().orEmpty()
    northText.value = selectedBounds?.north?.formatEditableCoordinate().orEmpty()
    // The error is reset so an earlier message does not stay next to freshly filled values.
    boundsError.value = null
}
