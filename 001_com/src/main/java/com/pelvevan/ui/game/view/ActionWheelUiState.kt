package com.pelvevan.ui.game.view

import com.pelvevan.ui.game.dialogs.wheel.ButtonData
import com.pelvevan.ui.game.dialogs.wheel.ButtonLayoutMode

/**
 * What the action wheel shows: the buttons of its upper and lower half, and how each region and
 * the ring move to them.
 */
abstract class ActionWheelUiState {
    open val topItems: List<ButtonData> = emptyList()
    open val bottomItems: List<ButtonData> = emptyList()
    abstract val ringAnimationMode: ButtonLayoutMode
    abstract val topAnimationType: ButtonLayoutMode
    abstract val bottomAnimationType: ButtonLayoutMode

    /** `true` if this wheel came back through an undo. */
    open fun isLastActionUndo(): Boolean = false
}
