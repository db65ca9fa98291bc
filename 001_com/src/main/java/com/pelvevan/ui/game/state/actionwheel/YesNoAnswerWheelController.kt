/*
 * Builds a two-button decision wheel on which the coach answers the engine yes or no. Subclasses
 * supply only the nodes and the two labels.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.actions.Cancel
import com.pelvevan.engine.actions.Confirm
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.model.Game
import com.pelvevan.ui.game.view.ActionWheelUiState

/**
 * A yes/no question: [yesLabel] over the centre answers Confirm, [noLabel] under it Cancel.
 */
abstract class YesNoAnswerWheelController : WheelController() {
    abstract val yesLabel: String
    abstract val noLabel: String

    /**
     * Both buttons carry fixed ids, "yes" and "no", and both wheels open with the same expand
     * animation.
     */
    override fun createWheel(state: Game, undo: Boolean, answer: (GameAction) -> Unit): ActionWheelUiState =
        DecisionWheelUiState(
            topItems = listOf(button("yes", yesLabel) { answer(Confirm) }),
            bottomItems = listOf(button("no", noLabel) { answer(Cancel) }),
            undo = undo,
        )
}
