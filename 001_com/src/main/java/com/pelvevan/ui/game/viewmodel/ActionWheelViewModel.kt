package com.pelvevan.ui.game.viewmodel

import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.ui.game.state.actionwheel.WheelController
import com.pelvevan.ui.game.state.actionwheel.WheelControllers
import com.pelvevan.ui.game.view.ActionWheelUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The action wheel of the game: after each step of the engine, the wheel of the decision its
 * current node asks (or none); the wheel's buttons hand the answer to [answer].
 */
class ActionWheelViewModel(private val answer: (GameAction) -> Unit) {
    /** A wheel shown by [controller] on the square [center]. */
    data class Wheel(val controller: WheelController, val center: PitchCoordinate?, val state: ActionWheelUiState)

    private val wheel = MutableStateFlow<Wheel?>(null)

    fun observe(): StateFlow<Wheel?> = wheel

    /**
     * Shows the wheel for the node [state] waits at; [undo] is `true` when an action was just taken
     * back.
     */
    fun update(state: Game, undo: Boolean = false) {
        val controller = WheelControllers.forNode(state.stack.currentNode)
        wheel.value = controller?.let { Wheel(it, it.getActionWheelCenter(state), it.createWheel(state, undo, answer)) }
    }
}
