/*
 * Draws a die result as a clickable image button for dialogs. The icon color depends on the die
 * type and on whether the button is selected or hovered, and the image is clipped to the die's
 * outline. Pointer enter and exit events update the hover state. Hovering either darkens the image
 * with a tint or, when useSelectedColorAsHover is set, swaps in the selected icon instead, and a
 * press calls onClick.
 */
package com.pelvevan.ui.game.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.ContentScale
import com.pelvevan.engine.actions.D16Result
import com.pelvevan.engine.actions.D20Result
import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.D8Result
import com.pelvevan.engine.actions.DieResult
import com.pelvevan.ui.ICON_FACTORY
import com.pelvevan.ui.game.icons.DiceColor
import com.pelvevan.ui.game.view.utils.d20Shape
import com.pelvevan.ui.game.view.utils.d6Shape
import com.pelvevan.ui.game.view.utils.d8Shape
import com.pelvevan.ui.utils.applyIf

/**
 * Generic dice button for use in Dialogs (i.e. D3, D6, D8, D16, D20)
 *
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DialogDiceButton(
    modifier: Modifier = Modifier,
    die: DieResult,
    isSelected: Boolean,
    onClick: () -> Unit,
    useSelectedColorAsHover: Boolean = false,
) {
    val windowSize = AlmerexTheme.windowSizeDp
    // Hover and the tint filter are remembered so they survive recomposition, and changing either
    // one redraws the image.
    var hover by remember { mutableStateOf(false) }
    var colorFilter by remember { mutableStateOf<ColorFilter?>(null) }
    // Recomputed only when windowSize changes, not on every recomposition.
    val size = remember(windowSize) { ICON_FACTORY.getDiceSizeDp(die) }
    // The unselected look is used unless the button is selected, or hovered while
    // useSelectedColorAsHover is true; e.g. with isSelected false, the flag true and hover true,
    // the yellow branch is picked.
    val painter = if (!isSelected && (!useSelectedColorAsHover || !hover)) {
        // Only D3 and D6 switch between brown and yellow; other dice keep the default color in
        // both branches.
        val color = when(die) {
            is D3Result,
            is D6Result -> DiceColor.BROWN
            else -> DiceColor.DEFAULT
        }
        ICON_FACTORY.getDiceIcon(die, color)
    } else {
        val color = when(die) {
            is D3Result,
            is D6Result -> DiceColor.YELLOW
            else -> DiceColor.DEFAULT
        }
        ICON_FACTORY.getDiceIcon(die, color)
    }
    val description = die.value.toString()

    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        // D3 gets no clip, and D16 reuses the D20 shape.
        var mod = Modifier.fillMaxSize()
            .applyIf(die is D6Result) { clip(d6Shape) }
            .applyIf(die is D8Result) { clip(d8Shape) }
            .applyIf(die is D16Result) { clip(d20Shape) }
            .applyIf(die is D20Result) { clip(d20Shape) }
            .applyIf(true) {
                this.onPointerEvent(PointerEventType.Enter) {
                    hover = true
                    if (!useSelectedColorAsHover) {
                        // Darkens the image by blending a 10% black tint; this is skipped when
                        // hovering already swaps the icon.
                        colorFilter = ColorFilter.tint(AlmerexTheme.black.copy(alpha = 0.1f), BlendMode.Darken)
                    }
                }.onPointerEvent(PointerEventType.Exit) {
                    hover = false
                    if (!useSelectedColorAsHover) {
                        colorFilter = null
                    }
                }.onPointerEvent(PointerEventType.Press) {
                    // Fires on press, not on release.
                    onClick()
                }
            }

        // FilterQuality.None scales the bitmap without smoothing.
        Image(
            bitmap = painter,
            contentDescription = description,
            modifier = mod,
            contentScale = ContentScale.Fit,
            colorFilter = colorFilter,
            filterQuality = FilterQuality.None
        )
    }
}
