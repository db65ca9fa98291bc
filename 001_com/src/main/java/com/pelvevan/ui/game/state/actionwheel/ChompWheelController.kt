/*
 * Follows the same pattern for the chomp roll, with its nodes taken from ChompRoll. Both the
 * wheel's centre and the original die come from the ChompContext, so that context must be on the
 * game state whenever these methods are called.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.bb2025.context.ChompContext
import com.pelvevan.engine.bb2025.procedures.actions.block.ChompRoll
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.DiceRollType

object ChompWheelController: D6WithRerollWheelController() {
    override val buttonIdPrefix = "chomped"
    override val diceRollType = DiceRollType.CHOMP
    override val rollDiceNode: Node = ChompRoll.rollDie
    override val chooseRerollSourceNode: Node = ChompRoll.chooseReRollSource
    override val rerollDiceNode: Node = ChompRoll.reRollDie
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        return state.getContext<ChompContext>().attacker.coordinates
    }

    override fun getOriginalRoll(state: Game): D6Result {
        val context = state.getContext<ChompContext>()
        // chompRoll must be set before this is read; a null value throws rather than falling back
        // to a default.
        return context.chompRoll!!.originalRoll
    }
}
