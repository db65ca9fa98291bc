package com.pelvevan.ui.game.view

import com.pelvevan.engine.model.locations.PitchCoordinate

/**
 * What the game shows for a choice on the pitch: nothing ([NoContextMenu]) or a menu.
 */
interface ContextWheelUiState

/**
 * The context menu at [square] with its [options].
 */
data class ContextMenuUiState(val square: PitchCoordinate, val options: List<ContextMenuOption>) : ContextWheelUiState
