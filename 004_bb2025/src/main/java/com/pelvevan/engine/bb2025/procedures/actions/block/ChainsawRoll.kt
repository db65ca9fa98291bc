/*
 * Rolls the chainsaw D6 for the attacker through the shared D6 context roll procedure, storing the
 * die and its success in ChainsawContext for ChainsawAction to read.
 */
package com.pelvevan.engine.bb2025.procedures.actions.block

import com.pelvevan.engine.common.context.ChainsawContext
import com.pelvevan.engine.common.procedures.dicerolls.D6ContextRollProcedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.D6DieRoll

/**
 * The D6 of a chainsaw, with the attacker's rerolls: a 1 kicks back, 2+ hits.
 */
object ChainsawRoll : D6ContextRollProcedure<ChainsawContext>(ChainsawContext::class) {
    override val rollType: DiceRollType = DiceRollType.CHAINSAW

    override fun player(context: ChainsawContext): Player = context.attacker
    override fun roll(context: ChainsawContext): D6DieRoll? = context.kickbackRoll
    override fun isSuccess(context: ChainsawContext): Boolean? = context.isSuccess

    /**
     * Success means a value of 2 or more: a 1 stores isSuccess false, a 2 stores true. Each call
     * replaces the previously stored roll.
     */
    override fun withRoll(state: Game, rules: Rules, context: ChainsawContext, roll: D6DieRoll): ChainsawContext =
        context.copy(kickbackRoll = roll, isSuccess = roll.result.value >= 2)
}
