/*
 * Draws a direction-arrow image on each pitch square that has one, laid out from the pitch size in
 * LocalPitchData. Pitch data comes from the view model's flow and is filtered down to arrow
 * squares. Each arrow square gets its own box, keyed by coordinate, that keeps its own hover flag,
 * set on pointer enter and cleared on exit, which picks between the normal and highlighted icon.
 */
package com.pelvevan.ui.game.view.pitch

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelvevan.ui.ICON_FACTORY
import com.pelvevan.ui.game.viewmodel.PitchViewModel
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Draws "Direction Arrows" for the pitch.
 */
@Composable
fun DirectionArrowsLayer(
    vm: PitchViewModel
) {
    val pitchSizeData = LocalPitchData.current.size
    // Remembered so the flow is fetched once per composition, and collection starts from an empty
    // map, so nothing is drawn before the first emission.
    val pitchDataFlow = remember { vm.observePitch() }
    val pitchData by pitchDataFlow.collectAsState(emptyMap())

    // Only consider squares that has a direction arrow
    val arrowSquares = remember(pitchData) {
        pitchData.filter { it.value.first.hasDirectionArrow() }
    }
    arrowSquares
        .forEach { (coordinate, squareAndPlayer) ->
            key(coordinate) {
                val square = squareAndPlayer.first
                // Hovering selects the highlighted variant of a selectable arrow
                var isHover by remember { mutableStateOf(false) }
                // Hover only turns true when the square has a selected action, so other squares
                // never show the highlighted variant; keyed on square so the lambda reads the
                // current one.
                val placeBallOnField = remember(square) { { isHover = square.selectedAction != null } }
                val removeBallFromField = remember { { isHover = false } }
                Box(
                    modifier = Modifier
                        .almerexSquare(pitchSizeData, coordinate)
                        .almerexPointerEvent(SquarePointerEventType.EnterSquare, coordinate, placeBallOnField)
                        .almerexPointerEvent(SquarePointerEventType.ExitSquare, coordinate, removeBallFromField),
                    contentAlignment = Alignment.TopStart
                ) {
                    // A chosen direction wins and is always highlighted; a selectable one is
                    // highlighted only while hovered.
                    val arrows: DrawableResource? = if (square.directionSelected != null) {
                        ICON_FACTORY.getDirection(square.directionSelected, true)
                    } else if (square.selectableDirection != null) {
                        ICON_FACTORY.getDirection(square.selectableDirection, isHover)
                    } else {
                        null
                    }

                    // With no icon the box stays empty but still handles pointer events.
                    arrows?.let {
                        Image(
                            painter = painterResource(arrows),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
        }
}
