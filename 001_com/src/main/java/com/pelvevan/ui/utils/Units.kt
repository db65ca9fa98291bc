package com.pelvevan.ui.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevan.ui.game.view.AlmerexTheme

// The layouts are drawn for a 1920 dp wide window; these units scale with the window's width.
private val windowScale: Float
    get() = AlmerexTheme.windowSizeDp.width.value / 1920f

val Int.jdp: Dp
    get() = (this * windowScale).dp

val Int.jsp: TextUnit
    get() = (this * windowScale).sp

/**
 * True when [text] has a letter that reaches below the baseline.
 */
fun containsBelowBaselineChars(text: String): Boolean = text.any { it in "gjpqy,;" }

/**
 * Lays the content out at exactly [size] pixels.
 */
fun Modifier.pixelSize(size: IntSize): Modifier = layout { measurable, _ ->
    val placeable = measurable.measure(Constraints.fixed(size.width, size.height))
    layout(size.width, size.height) { placeable.place(0, 0) }
}

/**
 * [block] applied to this modifier when [condition] holds, else this modifier unchanged.
 */
fun Modifier.applyIf(condition: Boolean, block: Modifier.() -> Modifier): Modifier = if (condition) block() else this

/**
 * [color] moved [fraction] of the way to black.
 */
fun darken(color: Color, fraction: Float): Color = lerp(color, Color.Black, fraction)

/**
 * [color] moved [fraction] of the way to white.
 */
fun lighten(color: Color, fraction: Float): Color = lerp(color, Color.White, fraction)
