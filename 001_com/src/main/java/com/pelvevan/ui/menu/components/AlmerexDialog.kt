/*
 * Gives the menus their modal dialog frame and the text-field colours that go with it. The frame
 * is a fixed 420 dp column that holds the header, the title in upper case, the caller's content
 * and a row of buttons aligned to the right. The content gets a function that picks a field's
 * colours from its error text, so a caller can tint a field while it has an error. The
 * not-implemented dialog uses the same frame with only a close button.
 */
package com.pelvevan.ui.menu.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.view.utils.AlmerexButton

/**
 * A dialog on the dark panel: [header] on top, the title, [content] and the buttons. [content] gets
 * the colours for a text field, given the field's error text ("" when it has none), and the text
 * colour.
 */
@Composable
fun AlmerexDialog(
    title: String,
    onDismissRequest: () -> Unit,
    dismissButtonText: String = "Close",
    confirmButtonText: String? = null,
    confirmEnabled: Boolean = true,
    onConfirm: () -> Unit = {},
    header: @Composable () -> Unit = ComposableSingletonsAlmerexDialogKt.emptyContent,
    content: @Composable ColumnScope.(@Composable (String) -> TextFieldColors, Color) -> Unit = ComposableSingletonsAlmerexDialogKt.emptyColumnContent,
) {
    // Closing the window and pressing the dismiss button both go through onDismissRequest.
    Dialog(onDismissRequest = onDismissRequest) {
        Column(
            modifier = Modifier.width(420.dp).background(AlmerexTheme.diceBackground).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            header()
            Text(title.uppercase(), color = AlmerexTheme.white, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // A colour function is passed instead of fixed colours, so the content can choose
            // colours for each field from that field's own error text.
            content({ error -> almerexTextFieldColors(error) }, AlmerexTheme.white)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.End)) {
                // The dismiss button is always shown. The confirm button is shown only when
                // confirmButtonText is given, and confirmEnabled only greys it out.
                AlmerexButton(dismissButtonText, onClick = onDismissRequest)
                if (confirmButtonText != null) AlmerexButton(confirmButtonText, onClick = onConfirm, enabled = confirmEnabled)
            }
        }
    }
}

/**
 * Only the unfocused container shows an error: an empty error gives the medium dark paper, any
 * other text gives orange. A focused field is plain paper either way.
 */
@Composable
private fun almerexTextFieldColors(error: String): TextFieldColors = TextFieldDefaults.colors(
    focusedTextColor = AlmerexTheme.contentTextColor,
    unfocusedTextColor = AlmerexTheme.contentTextColor,
    focusedContainerColor = AlmerexTheme.rulebookPaper,
    unfocusedContainerColor = if (error.isEmpty()) AlmerexTheme.rulebookPaperMediumDark else AlmerexTheme.rulebookOrange,
    errorContainerColor = AlmerexTheme.rulebookOrange,
    focusedLabelColor = AlmerexTheme.rulebookBlue,
    unfocusedLabelColor = AlmerexTheme.contentTextColor,
)

/**
 * Tells the user that a part of the client is not there yet.
 */
@Composable
fun NotImplementYetDialog(title: String, onClose: () -> Unit) {
    // Passes no confirm text, so the only button is the default Close, which calls onClose.
    AlmerexDialog(title, onDismissRequest = onClose, content = ComposableSingletonsAlmerexDialogKt.textNotImplemented)
}
