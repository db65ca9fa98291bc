package com.pelvevan.engine.common.procedures.actions.pass

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallLocation
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.buildCompositeCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.commands.SetCurrentBall
import com.pelvevan.engine.common.commands.SetTurnOver
import com.pelvevan.engine.common.context.CatchContext
import com.pelvevan.engine.common.procedures.Bounce
import com.pelvevan.engine.common.procedures.BounceLooseBallNode
import com.pelvevan.engine.common.procedures.Catch
import com.pelvevan.engine.common.procedures.actions.move.PlayerMoveActionProcedure
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.BallState
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.context.MoveContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.tables.PassRange
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * The Pass action: moving, then throwing the ball to a team-mate within range. The pass is a D6
 * against the passer's Passing, modified by the range (0, -1, -2, -3) and -1 for each opponent
 * marking the passer: a natural 1 is a fumble (the ball bounces from the passer), a success
 * reaches the receiver, a miss lands the ball next to the receiver (it bounces from there).
 */
object PassAction : BallActionProcedure() {
    override val rollType: DiceRollType get() = DiceRollType.PASS
    private val passRoll: ActionNode = PassRoll()

    fun range(distance: Int): PassRange? = when (distance) {
        in 1..3 -> PassRange.QUICK_PASS
        in 4..6 -> PassRange.SHORT_PASS
        in 7..10 -> PassRange.LONG_PASS
        in 11..13 -> PassRange.LONG_BOMB
        else -> null
    }

    override fun giveBall(state: Game, rules: Rules, giver: Player, receiver: Player): Command {
        if (range(giver.coordinates.distanceTo(receiver.coordinates)) == null || giver.passing == null) {
            throw InvalidGameStateException("${giver.name} cannot pass to ${receiver.name}")
        }
        return GotoNode(passRoll)
    }

    class PassRoll : ActionNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val d6 = action as? D6Result ?: throw InvalidGameStateException("Expected a D6Result: $action")
            val passer = state.getContext<MoveContext>().player
            val receiver = state.getContext<CatchContext>().catcher
            val ball = passer.ball!!
            val modifier = range(passer.coordinates.distanceTo(receiver.coordinates))!!.modifier + Catch.markedModifiers(state, passer).sumOf { it.modifier }
            val accurate = d6.value == 6 || (d6.value != 1 && d6.value + modifier >= passer.passing!!)
            return when {
                d6.value == 1 -> compositeCommandOf(SimpleReport("${passer.name} fumbles the pass"), SetBallState.bouncing(ball), PassAction.lost())
                accurate -> compositeCommandOf(SetBallState(ball, BallState.ACCURATE_THROW), SetBallLocation(ball, receiver.coordinates), PassAction.toCatch())
                else -> compositeCommandOf(SimpleReport("${passer.name} misses ${receiver.name}"), SetBallState.bouncing(ball), SetBallLocation(ball, receiver.coordinates), PassAction.lost())
            }
        }
    }

}
