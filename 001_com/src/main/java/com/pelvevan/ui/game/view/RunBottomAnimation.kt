package com.pelvevan.ui.game.view

import com.pelvevan.ui.game.dialogs.wheel.ButtonId
import com.pelvevan.ui.game.dialogs.wheel.ButtonLayoutMode

/**
 * SUSPENDED FUNCTION:
 * Animates the bottom region from the old items to the new ones. An undo that is not part of a
 * sub menu animation always uses the undo layout.
 */
suspend fun runBottomAnimation(
    to: ActionWheelUiState,
    from: ActionWheelUiState,
    subMenuAnimation: Boolean,
    bottomAnims: Map<ButtonId, ItemAnimatable>,
    animationDurationMs: Int,
) {
    val bottomItemsTo = to.bottomItems
    val bottomItemsFrom = from.bottomItems

    // An undo outside a sub menu animation ignores to.bottomAnimationType. Sub menu transitions
    // keep the layout type that the new state asks for.
    val bottomType = if (to.isLastActionUndo() && !subMenuAnimation) {
        ButtonLayoutMode.EXPAND_UNDO
    } else {
        to.bottomAnimationType
    }

    // Bottom Region
    animateRegion(bottomAnims, bottomItemsFrom, bottomItemsTo, bottomType, animationDurationMs)
}
