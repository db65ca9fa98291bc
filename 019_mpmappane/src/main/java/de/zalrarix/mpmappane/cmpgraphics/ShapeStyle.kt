package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle

/**
 * The Compose draw arguments of one fill or stroke style.
 */
data class ShapeStyle(
    val color: Color,
    val alpha: Float = 1.0f,
    val style: DrawStyle,
    val colorFilter: ColorFilter? = null,
    val blendMode: BlendMode = DrawScope.DefaultBlendMode
)
