package de.valvilor.maptools.converter.desktop

import androidx.compose.ui.graphics.Color

/**
 * State-dependent colors for selections.
 *
 * Fill and outline are kept separate so an active region can be drawn
 * with a stronger outline than an inactive one.
 */
data class SelectionVisualStyle(
    val fillColor: Color,
    val outlineColor: Color,
    val outlineWidthDp: Float,
)
