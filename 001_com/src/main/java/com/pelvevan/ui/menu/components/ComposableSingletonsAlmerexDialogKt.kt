/*
 * Holds seven fixed Compose lambdas for a dialog: six render nothing, and one shows a fixed text.
 * As object properties, each is built once and shared by every caller.
 */
package com.pelvevan.ui.menu.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Internal singleton holding the composable lambdas used by the
 * AlmerexDialog.
 */
internal object ComposableSingletonsAlmerexDialogKt {
    val emptyColumnScopeContent: @Composable ColumnScope.() -> Unit = {}
    val emptyColumnContent: @Composable ColumnScope.(@Composable (String) -> TextFieldColors, Color) -> Unit = { _, _ -> }
    val emptyFieldColumnContent: @Composable ColumnScope.(@Composable (String) -> TextFieldColors, Color) -> Unit = { _, _ -> }
    /**
     * Only the second argument is used, as the text colour. The colour factory passed first is
     * ignored.
     */
    val textNotImplemented: @Composable ColumnScope.(@Composable (String) -> TextFieldColors, Color) -> Unit = { _, textColor ->
        Text(
            text = "Not implemented yet",
            color = textColor
        )
    }
    val emptyContent: @Composable () -> Unit = {}
    val emptyTextContent: @Composable () -> Unit = {}
    val emptyDialogContent: @Composable () -> Unit = {}
}
