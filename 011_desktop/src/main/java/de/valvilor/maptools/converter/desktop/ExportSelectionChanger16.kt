/*
 * Wraps a Compose MutableState in a one-argument function value, so each call hands the given
 * ExportSelection and that state to changeExportSelection.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.runtime.MutableState
import de.valvilor.maptools.converter.core.ExportSelection

private class ExportSelectionChanger16(
    private val exportSelectionDelegate: MutableState<ExportSelection>,
) : (ExportSelection) -> Unit {
    override fun invoke(selection: ExportSelection) {
        changeExportSelection(exportSelectionDelegate, selection)
    }
}
