/*
 * Rolls the D6 for Pro while a reroll is in progress. On entry it adds a ProRollContext for the
 * rerolling player. The D6 is stored, with success meaning 3 or more. On exit it marks the
 * UseRerollContext aborted unless the roll succeeded, then removes its own context.
 * TeamRerollFollowUp reads that flag to decide whether the reroll goes on.
 */
package com.pelvevan.engine.common.procedures.rerolls

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.common.context.ProRollContext
import com.pelvevan.engine.common.procedures.dicerolls.D6ContextRollProcedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.D6DieRoll

/**
 * Pro used as the reroll of a die: a D6 of 3+ lets the die be rerolled; otherwise the reroll is
 * aborted and the die stands. Runs inside the roll's reroll (its UseRerollContext).
 */
object ProRoll : D6ContextRollProcedure<ProRollContext>(ProRollContext::class) {
    override val rollType: DiceRollType = DiceRollType.PRO

    override fun player(context: ProRollContext): Player = context.player
    override fun roll(context: ProRollContext): D6DieRoll? = context.roll
    override fun isSuccess(context: ProRollContext): Boolean? = context.isSuccess

    /**
     * Success comes from the die alone: a 3 gives true and a 2 gives false.
     */
    override fun withRoll(state: Game, rules: Rules, context: ProRollContext, roll: D6DieRoll): ProRollContext =
        context.copy(roll = roll, isSuccess = roll.result.value >= 3)

    override fun isValid(state: Game, rules: Rules) { state.rerollContext }

    override fun onEnterRollProcedure(state: Game, rules: Rules): Command = AddContext(ProRollContext(state.rerollContext.player!!))

    /**
     * Comparing with `!= true` counts a missing result (null) as a failure, so the reroll is
     * aborted unless the D6 showed 3 or more.
     */
    override fun onExitRollProcedure(state: Game, rules: Rules): Command = compositeCommandOf(
        UpdateContext(state.rerollContext.copy(rerollAborted = state.getContext<ProRollContext>().isSuccess != true)),
        RemoveContextUsingType(ProRollContext::class),
    )
}
