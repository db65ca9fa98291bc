package com.pelvevan.ui.game.viewmodel

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.pelvevan.engine.model.locations.PitchCoordinate

// Track bounds and size of a square on the pitch.
data class SquareLayoutCoordinates(
    val coordinate: PitchCoordinate,
    val positionInRoot: Offset,
    val boundsInRoot: Rect,
)
