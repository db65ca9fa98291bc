package com.pelvevan.ui.menu.components.issues

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevan.ui.game.view.AlmerexTheme

/**
 * Composable singletons for [CreateIssueDialogComponent].
 */
internal object ComposableSingletonsCreateIssueDialogComponentKt {
    // Large exclamation mark shown in the dialog
    internal val exclamationMark: @Composable () -> Unit = {
            Text(text = "!",
                modifier = Modifier.fillMaxWidth()
				    .padding(top = 16.dp),
                textAlign = TextAlign.Center,
                color = AlmerexTheme.white,
                fontSize = 100.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AlmerexTheme.fontFamily())
    }
}
