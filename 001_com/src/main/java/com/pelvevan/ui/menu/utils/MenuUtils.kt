package com.pelvevan.ui.menu.utils

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevan.ui.game.view.AlmerexTheme

/**
 * Shows [message] in a small box while the pointer rests on [content].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AlmerexTooltip(message: String, content: @Composable () -> Unit) {
    TooltipArea(
        tooltip = {
            Text(message, Modifier.background(AlmerexTheme.black.copy(alpha = 0.85f)).padding(8.dp), color = AlmerexTheme.white, fontSize = 12.sp)
        },
        content = content,
    )
}

/**
 * The app's name in its title font and colours.
 */
@Composable
fun AlmerexLogo() {
    Text("PelveVan", color = AlmerexTheme.rulebookRed, fontSize = 32.sp, fontFamily = AlmerexTheme.fontFamily())
}
