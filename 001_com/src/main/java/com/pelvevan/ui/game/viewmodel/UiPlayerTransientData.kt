package com.pelvevan.ui.game.viewmodel

/**
 * Track interaction with players on the pitch.
 */
data class UiPlayerTransientData(
    // Called when a player hover over a square
    val onHover: () -> Unit,
    // Called when a player is no longer hovering over a square
    val onHoverExit: () -> Unit,
    // Called if the right mouse button is used
    val onSecondaryClick: (() -> Unit)? = null,
)
