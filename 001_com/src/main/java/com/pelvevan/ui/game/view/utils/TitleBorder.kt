/*
 * Draws a full-width 2 dp bar, in the rule book's red unless another colour is given.
 */
package com.pelvevan.ui.game.view.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelvevan.ui.game.view.AlmerexTheme

/**
 * The rule above and below a section title.
 */
@Composable
fun TitleBorder(color: Color = AlmerexTheme.rulebookRed) {
    // The Box has no content, so its height and background alone make the line, as wide as its
    // parent allows.
    Box(Modifier.fillMaxWidth().height(2.dp).background(color))
}
