package com.pelvevan.ui.menu.utils

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevan.ui.game.view.AlmerexTheme

/**
 * The game's name as its logo, in the title font.
 */
@Composable
fun AlmerexLogo() {
    Text(
        "PelveVan",
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        color = AlmerexTheme.white,
        fontSize = 48.sp,
        fontFamily = AlmerexTheme.fontFamily(),
        textAlign = TextAlign.Center,
    )
}
