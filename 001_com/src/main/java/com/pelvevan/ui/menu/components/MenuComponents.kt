/*
 * Shared pieces for the menu screens: a bold red section header whose spacing the caller sets, the
 * usual top spacing for the headers after the first, and a ring that shows progress in the theme's
 * blue on a paper track.
 */
package com.pelvevan.ui.menu.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevan.ui.game.view.AlmerexTheme

/**
 * Space above every small header but the first.
 */
val smallHeaderTopPadding: Dp = 24.dp

@Composable
fun SmallHeader(text: String, topPadding: Dp, bottomPadding: Dp) {
    Text(
        text,
        modifier = Modifier.padding(top = topPadding, bottom = bottomPadding),
        color = AlmerexTheme.rulebookRed,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * A ring filled to [percentage] (0 to 1).
 */
@Composable
fun AlmerexCircularProgressIndicator(percentage: Float) {
    // The lambda reads percentage when the ring is drawn; values outside 0 to 1 are passed on
    // without being clamped here.
    CircularProgressIndicator(progress = { percentage }, color = AlmerexTheme.rulebookBlue, trackColor = AlmerexTheme.rulebookPaperMediumDark)
}
