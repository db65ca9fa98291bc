/*
 * Resolves a pick-up as a D6 context roll: the base roll procedure asks this object for the
 * player, roll and result kept in the PickUpContext, stores each new roll through withRoll, and on
 * leaving turns the stored outcome into either a carried ball or a bounce with a turnover.
 */
package com.pelvevan.engine.common.procedures

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallCarried
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.common.commands.SetTurnOver
import com.pelvevan.engine.common.context.PickUpContext
import com.pelvevan.engine.common.procedures.dicerolls.D6ContextRollProcedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.markedModifiers
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
import com.pelvevan.engine.rules.common.testAgainstAgility

/**
 * Picking up the ball lying in the player's square: an agility test, -1 for each opponent marking
 * the player. A failure leaves the ball bouncing and is a turnover.
 */
object PickUp : D6ContextRollProcedure<PickUpContext>(PickUpContext::class) {
    override val rollType: DiceRollType = DiceRollType.PICKUP

    override fun player(context: PickUpContext): Player = context.player
    override fun roll(context: PickUpContext): D6DieRoll? = context.roll
    override fun isSuccess(context: PickUpContext): Boolean? = context.isSuccess

    /**
     * Success is worked out as soon as the roll arrives, from the agility test and the marking
     * modifiers read from the state at that moment, so onExitRollProcedure only reads it back.
     */
    override fun withRoll(state: Game, rules: Rules, context: PickUpContext, roll: D6DieRoll): PickUpContext =
        context.copy(roll = roll, isSuccess = testAgainstAgility(context.player, roll.result, markedModifiers(state, context.player)))

    override fun onExitRollProcedure(state: Game, rules: Rules): Command {
        val context = context(state)
        val ball = state.ballInPlay
        // Only an explicit true counts; a null success takes the failure branch too, bouncing the
        // ball in play and ending the turn.
        return if (context.isSuccess == true) SetBallCarried(ball, context.player)
        else compositeCommandOf(SetBallState.bouncing(ball), SetTurnOver(TurnOver.STANDARD))
    }
}
