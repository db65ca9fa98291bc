package com.pelvevan.ui.game.view

import com.pelvevan.ui.game.dialogs.wheel.ButtonId
import com.pelvevan.ui.game.dialogs.wheel.ButtonLayoutMode

/**
 * SUSPENDED FUNCTION:
 * Animates the top region from the old items to the new ones. An undo that is not part of a
 * sub menu animation always uses the undo layout.
 */
suspend fun runTopAnimation(
    to: ActionWheelUiState,
    from: ActionWheelUiState,
    subMenuAnimation: Boolean,
    topAnims: Map<ButtonId, ItemAnimatable>,
    animationDurationMs: Int
) {
    val topItemsTo = to.topItems
    val topItemsFrom = from.topItems

    // An undo outside a sub menu animation ignores to.topAnimationType. Sub menu transitions keep
    // the layout type that the new state asks for.
    val topType = if (to.isLastActionUndo() && !subMenuAnimation) {
        ButtonLayoutMode.EXPAND_UNDO
    } else {
        to.topAnimationType
    }

    // Top Region
    animateRegion(topAnims, topItemsFrom, topItemsTo, topType, animationDurationMs)
}
