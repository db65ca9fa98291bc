package com.pelvevan.ui.game.viewmodel

import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.ui.game.model.UiAction

/**
 * Class representing the trajectory the player is taking from his current position.
 * The [futureMoveDistance] variable is the move indicator that should be
 * surfaced in the UI.
 */
data class UiPathFinderData(
    val coordinate: PitchCoordinate, // Current coordinate
    val futureMoveDistance: Int, // Future move distance
    val hoverAction: UiAction, // Action that should be shown to the user
)
