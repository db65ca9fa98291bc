package com.pelvevan.engine.common.procedures

import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallCarried
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.common.context.CatchContext
import com.pelvevan.engine.common.procedures.dicerolls.D6ContextRollProcedure
import com.pelvevan.engine.common.procedures.dicerolls.SkillBeforeRoll
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Ball
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.common.commands.SetTurnOver
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.model.modifiers.SimpleDiceModifier
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.markedModifiers
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
import com.pelvevan.engine.rules.common.testAgainstAgility

/** The ball that is in play now: the current ball, else the game's ball. */
val Game.ballInPlay: Ball get() = currentBall ?: ball

/** `true` if the player can catch: standing, with its tackle zones. */
fun Player.canCatch(): Boolean = isStanding && hasTackleZones

/**
 * Catching the ball that reached the player's square: an agility test, -1 for each opponent
 * marking the player, +1 if it uses Diving Catch. A caught ball is carried; a dropped one bounces
 * from the player's square.
 */
object Catch : D6ContextRollProcedure<CatchContext>(CatchContext::class) {
    override val rollType: DiceRollType = DiceRollType.CATCH

    override val initialNode: Node get() = ChooseToUseDivingCatch.ifSkilled

    object ChooseToUseDivingCatch : SkillBeforeRoll<CatchContext>(Catch, SkillType.DIVING_CATCH, { it.copy(modifier = it.modifier + 1) })

    override fun player(context: CatchContext): Player = context.catchingPlayer
    override fun roll(context: CatchContext): D6DieRoll? = context.roll
    override fun isSuccess(context: CatchContext): Boolean? = context.isSuccess

    override fun withRoll(state: Game, rules: Rules, context: CatchContext, roll: D6DieRoll): CatchContext {
        val modifiers = markedModifiers(state, context.catchingPlayer) + SimpleDiceModifier(context.modifier, "catch")
        return context.copy(roll = roll, isSuccess = testAgainstAgility(context.catchingPlayer, roll.result, modifiers))
    }

    override fun onExitRollProcedure(state: Game, rules: Rules): Command {
        val context = context(state)
        val ball = state.ballInPlay
        return if (context.isSuccess == true) SetBallCarried(ball, context.catchingPlayer) else SetBallState.bouncing(ball)
    }
}

/**
 * The player in the square of the ball in play tries to catch it, then [after] runs (the ball
 * is carried then, or bouncing).
 */
class CatchBallNode(private val modifier: Int = 0, private val after: (Game) -> Command) : ParentNode() {
    override fun onEnterNode(state: Game, rules: Rules): Command =
        AddContext(CatchContext(state.getPlayerAt(state.ballInPlay.location as PitchCoordinate)!!, modifier))

    override fun getChildProcedure(state: Game, rules: Rules): Procedure = Catch

    override fun onExitNode(state: Game, rules: Rules): Command = compositeCommandOf(RemoveContextUsingType(CatchContext::class), after(state))
}

/** A turnover unless a player of [team] holds the ball in play. */
fun turnOverUnlessHeldBy(state: Game, team: Team): Command? =
    if (state.ballInPlay.carriedBy?.team == team) null else SetTurnOver(TurnOver.STANDARD)
