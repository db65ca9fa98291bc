/*
 * Supplies the Pro-specific parts that D6WithRerollWheelController needs: the button id prefix,
 * the roll type and the three ProRoll nodes for rolling, choosing a reroll source and rerolling.
 * Both the wheel's position and the first roll are read from the ProRollContext in state.contexts.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.common.context.ProRollContext
import com.pelvevan.engine.common.procedures.rerolls.ProRoll
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.DiceRollType

/**
 * Action wheel controller for the Pro roll, centered on the player using Pro.
 */
object ProWheelController : D6WithRerollWheelController() {

    override val buttonIdPrefix: String = "pro"
    override val diceRollType: DiceRollType = DiceRollType.PRO
    override val rollDiceNode: Node = ProRoll.rollDie
    override val chooseRerollSourceNode: Node = ProRoll.chooseReRollSource
    override val rerollDiceNode: Node = ProRoll.reRollDie

    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val rollContext = state.contexts.getContext<ProRollContext>()
        return rollContext.player.coordinates
    }

    /**
     * The die must already have been rolled: if the context's roll or its originalRoll is null,
     * the !! throws a NullPointerException.
     */
    override fun getOriginalRoll(state: Game): D6Result {
        return state
            .contexts
            .getContext<ProRollContext>()
            .roll
            ?.originalRoll!!
    }
}
