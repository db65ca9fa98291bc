/*
 * Configures the shared d6-with-reroll action wheel for the chainsaw kickback roll. It points the
 * wheel at the ChainsawRoll nodes for rolling, choosing a reroll source and rerolling. It reads
 * both the wheel's position and the original roll from the game's ChainsawContext.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.bb2025.procedures.actions.block.ChainsawRoll
import com.pelvevan.engine.common.context.ChainsawContext
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.DiceRollType

object ChainsawWheelController: D6WithRerollWheelController() {
    override val buttonIdPrefix = "chainsaw"
    override val diceRollType = DiceRollType.CHAINSAW
    override val rollDiceNode: Node = ChainsawRoll.rollDie
    override val chooseRerollSourceNode: Node = ChainsawRoll.chooseReRollSource
    override val rerollDiceNode: Node = ChainsawRoll.reRollDie
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        return state.getContext<ChainsawContext>().attacker.coordinates
    }

    override fun getOriginalRoll(state: Game): D6Result {
        val context = state.getContext<ChainsawContext>()
        // kickbackRoll must already be set when this runs; the !! throws if it is still null.
        val roll = context.kickbackRoll!!
        return roll.originalRoll
    }
}
