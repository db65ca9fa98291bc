/*
 * Fills in the Zap! specifics for the shared D6-with-reroll wheel logic: a button id prefix, the
 * dice roll type, the nodes for rolling, choosing a reroll source and rerolling, and where the
 * wheel sits. Both the wheel position and the original roll are read from the ZapContext held by
 * the game.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.common.procedures.inducements.spells.ZapContext
import com.pelvevan.engine.common.procedures.inducements.spells.ZapRoll
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.DiceRollType

/**
 * Action Wheel Controller for generating action wheels for Zap!
 */
object ZapWheelController : D6WithRerollWheelController() {
    override val buttonIdPrefix: String = "zap"
    override val diceRollType: DiceRollType = DiceRollType.ZAP
    override val rollDiceNode: Node = ZapRoll.rollDie
    override val chooseRerollSourceNode: Node = ZapRoll.chooseReRollSource
    override val rerollDiceNode: Node = ZapRoll.reRollDie

    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val ctx = state.getContext<ZapContext>()
        return ctx.target.coordinates
    }

    override fun getOriginalRoll(state: Game): D6Result {
        val ctx: ZapContext = state.getContext<ZapContext>()
        // The roll has to be stored in the context before this is called, since a null roll throws
        // here.
        return ctx.roll!!.originalRoll
    }
}
