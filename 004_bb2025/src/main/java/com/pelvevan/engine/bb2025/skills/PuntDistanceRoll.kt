/*
 * Fills the roll hooks of the generic D6 roll procedure for a punt, storing the distance die in
 * PuntContext.distanceRoll.
 */
package com.pelvevan.engine.bb2025.skills

import com.pelvevan.engine.common.context.PuntContext
import com.pelvevan.engine.common.procedures.dicerolls.D6ContextRollProcedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.D6DieRoll

/**
 * The D6 of how many squares a punt travels, with the punter's rerolls.
 */
object PuntDistanceRoll : D6ContextRollProcedure<PuntContext>(PuntContext::class) {
    override val rollType: DiceRollType = DiceRollType.PUNT_DISTANCE

    override fun player(context: PuntContext): Player = context.punter
    override fun roll(context: PuntContext): D6DieRoll? = context.distanceRoll
    /**
     * A distance roll has no pass or fail, so it reports null.
     */
    override fun isSuccess(context: PuntContext): Boolean? = null

    /**
     * Returns a copy with the new roll, which replaces any earlier roll after a reroll.
     */
    override fun withRoll(state: Game, rules: Rules, context: PuntContext, roll: D6DieRoll): PuntContext =
        context.copy(distanceRoll = roll)
}
