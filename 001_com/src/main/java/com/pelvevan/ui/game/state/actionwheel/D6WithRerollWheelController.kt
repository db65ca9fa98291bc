/*
 * Builds the action wheel for each step of a rerollable D6, chosen by the node on top of the
 * game's stack. Subclasses supply the nodes, id prefix, roll type, centre and original roll; each
 * button passes its GameAction to answer.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.NoRerollSelected
import com.pelvevan.engine.actions.RerollSourceSelected
import com.pelvevan.engine.common.procedures.dicerolls.WithPlayerRerollProcedure
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.ui.game.dialogs.wheel.ButtonLayoutMode
import com.pelvevan.ui.game.dialogs.wheel.RollAnimationData
import com.pelvevan.ui.game.view.ActionWheelUiState

/**
 * A D6 that the player may reroll: the coach rolls it ([rollDiceNode]); then the die rolls on the
 * wheel to its result, with a button for each reroll source and one to keep it
 * ([chooseRerollSourceNode]); then the coach rolls the reroll ([rerollDiceNode]).
 */
abstract class D6WithRerollWheelController : WheelController() {
    /**
     * Starts every button id, so each subclass's buttons keep their own animation state.
     */
    abstract val buttonIdPrefix: String
    abstract val diceRollType: DiceRollType
    abstract val rollDiceNode: Node
    abstract val chooseRerollSourceNode: Node
    abstract val rerollDiceNode: Node

    /**
     * The nodes this controller answers for; a new set is built on each read.
     */
    override val nodes: Set<Node> get() = setOf(rollDiceNode, chooseRerollSourceNode, rerollDiceNode)

    abstract override fun getActionWheelCenter(state: Game): PitchCoordinate

    /** The die rolled first, before any reroll. */
    abstract fun getOriginalRoll(state: Game): D6Result

    /**
     * rollName is the roll type's name, lowercased with underscores as spaces; for example, A_B
     * gives "a b".
     */
    override fun createWheel(state: Game, undo: Boolean, answer: (GameAction) -> Unit): ActionWheelUiState {
        val rollName = diceRollType.name.lowercase().replace('_', ' ')
        // Any node other than the reroll-choice and reroll nodes, rollDiceNode included, gets the
        // plain roll button.
        return when (state.stack.currentNode) {
            chooseRerollSourceNode -> {
                val roll = getOriginalRoll(state).value
                // Assumes the current procedure is a WithPlayerRerollProcedure; otherwise the cast
                // throws.
                val procedure = state.stack.currentProcedure as WithPlayerRerollProcedure
                val sources = procedure.getRerollSources(state, state.rules)
                // The result button only animates. It rolls from two new D6Result values to the
                // original roll, holds it 300 ms and does nothing when pressed. After an undo,
                // EXPAND_UNDO shows it at once without rolling.
                DecisionWheelUiState(
                    topItems = listOf(
                        button("$buttonIdPrefix-result", "$rollName\n$roll", RollAnimationData(D6Result().value, D6Result().value, roll, 300L)) { },
                    ),
                    bottomItems = sources.map { source ->
                        button("$buttonIdPrefix-${source.rerollSourceId.id}", source.rerollDescription) { answer(RerollSourceSelected(source.rerollSourceId)) }
                    } + button("$buttonIdPrefix-keep", "Keep $roll") { answer(NoRerollSelected()) },
                    undo = undo,
                    topAnimationType = if (undo) ButtonLayoutMode.EXPAND_UNDO else ButtonLayoutMode.ROLL,
                )
            }
            // Both roll buttons answer with a new D6Result and have no bottom row.
            rerollDiceNode -> DecisionWheelUiState(listOf(button("$buttonIdPrefix-reroll", "Re-roll $rollName") { answer(D6Result()) }), emptyList(), undo)
            else -> DecisionWheelUiState(listOf(button("$buttonIdPrefix-roll", "Roll $rollName") { answer(D6Result()) }), emptyList(), undo)
        }
    }
}
