package com.pelvevan.ui.utils

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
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

/**
 * [value] in the window-scaled [jdp] unit (the JVM name differs from [jdp]'s getter).
 */
@JvmName("jdpOf")
fun getJdp(value: Int): Dp = value.jdp

/**
 * [value] in the window-scaled [jsp] unit.
 */
@JvmName("jspOf")
fun getJsp(value: Int): TextUnit = value.jsp

/**
 * A row that wraps its items onto new lines, packed towards the bottom end.
 */
@Composable
fun BottomEndFlowRow(modifier: Modifier = Modifier, horizontalGap: Dp = 0.dp, verticalGap: Dp = 0.dp, content: @Composable () -> Unit) {
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(horizontalGap, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(verticalGap, Alignment.Bottom),
    ) { content() }
}
