/*
 * Plugs the punt distance roll into the shared D6WithRerollWheelController flow. It names the
 * PUNT_DISTANCE roll type, the "punt-distance" button prefix and the three PuntDistanceRoll nodes.
 * The wheel's position and the first roll both come from the PuntContext in state.contexts.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.bb2025.skills.PuntDistanceRoll
import com.pelvevan.engine.common.context.PuntContext
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.DiceRollType

/**
 * Action wheel controller for the punt distance roll, centered on the punting player.
 */
object PuntDistanceWheelController: D6WithRerollWheelController() {

    override val buttonIdPrefix: String = "punt-distance"
    override val diceRollType: DiceRollType = DiceRollType.PUNT_DISTANCE
    override val rollDiceNode: Node = PuntDistanceRoll.rollDie
    override val chooseRerollSourceNode: Node =  PuntDistanceRoll.chooseReRollSource
    override val rerollDiceNode: Node =  PuntDistanceRoll.reRollDie

    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val puntContext = state.contexts.getContext<PuntContext>()
        return puntContext.punter.coordinates
    }

    /**
     * Reads originalRoll from the context's distanceRoll; if either distanceRoll or its
     * originalRoll is still null, the !! throws a NullPointerException.
     */
    override fun getOriginalRoll(state: Game): D6Result {
        return state
            .contexts
            .getContext<PuntContext>()
            .distanceRoll
            ?.originalRoll!!
    }
}
