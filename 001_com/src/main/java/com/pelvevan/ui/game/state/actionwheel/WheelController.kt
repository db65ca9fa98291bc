package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.ui.game.dialogs.wheel.ActionButtonData
import com.pelvevan.ui.game.dialogs.wheel.ButtonData
import com.pelvevan.ui.game.dialogs.wheel.ButtonId
import com.pelvevan.ui.game.dialogs.wheel.ButtonLayoutMode
import com.pelvevan.ui.game.dialogs.wheel.RollAnimationData
import com.pelvevan.ui.game.view.ActionWheelUiState

/**
 * Shows the action wheel for a decision the engine asks of a coach: at each of [nodes] the wheel
 * stands on [getActionWheelCenter] and its buttons hand the coach's answer to the engine.
 */
abstract class WheelController {
    abstract val nodes: Set<Node>

    /** The square the wheel stands on, or `null` for none. */
    abstract fun getActionWheelCenter(state: Game): PitchCoordinate?

    /**
     * The wheel for the state's current node (one of [nodes]); [answer] gives the chosen action to
     * the engine. [undo] is `true` when the node was reached by taking an action back.
     */
    abstract fun createWheel(state: Game, undo: Boolean, answer: (GameAction) -> Unit): ActionWheelUiState

    fun getHomeCenterCoordinates(state: Game): PitchCoordinate = state.getHomeCenterCoordinates()

    fun getAwayCenterCoordinates(state: Game): PitchCoordinate = state.getAwayCenterCoordinates()

    protected fun button(id: String, label: String, roll: RollAnimationData<*>? = null, action: () -> Unit): ButtonData =
        ActionButtonData(ButtonId(id), { label }, action, roll)
}

/**
 * The middle of the home team's half of the pitch, where a wheel for one of its players off the
 * pitch stands.
 */
fun Game.getHomeCenterCoordinates(): PitchCoordinate = PitchCoordinate(rules.fieldWidth / 4, rules.fieldHeight / 2)

/**
 * The middle of the away team's half of the pitch.
 */
fun Game.getAwayCenterCoordinates(): PitchCoordinate = PitchCoordinate(rules.fieldWidth * 3 / 4, rules.fieldHeight / 2)

/**
 * A wheel of a decision: the buttons unfold, or stand at once after an undo.
 */
class DecisionWheelUiState(
    override val topItems: List<ButtonData>,
    override val bottomItems: List<ButtonData>,
    private val undo: Boolean,
    override val topAnimationType: ButtonLayoutMode = ButtonLayoutMode.EXPAND,
) : ActionWheelUiState() {
    override val ringAnimationMode = ButtonLayoutMode.EXPAND
    override val bottomAnimationType = ButtonLayoutMode.EXPAND

    override fun isLastActionUndo(): Boolean = undo
}
