/*
 * Draws a 28 dp square icon button on a team-coloured background that dims and stops taking clicks
 * when disabled.
 */
package com.pelvevan.ui.game.view.utils

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * A small square button in the team's colour (an ARGB value) with an icon, e.g. plus or minus.
 */
@Composable
fun NumberChangeButton(
    imageRes: DrawableResource,
    contentDescription: String,
    onClick: () -> Unit,
    teamColor: Long,
    disabledAlpha: Float,
    enabled: Boolean = true,
) {
    // The alpha comes before the background in the chain, so a disabled button fades its colour as
    // well as its icon. disabledAlpha does nothing while the button is enabled, and
    // clickable(enabled = false) drops clicks instead of hiding the button.
    Image(
        painter = painterResource(imageRes),
        contentDescription = contentDescription,
        modifier = Modifier
            .size(28.dp)
            .alpha(if (enabled) 1f else disabledAlpha)
            .background(Color(teamColor))
            .clickable(enabled = enabled, onClick = onClick),
    )
}
