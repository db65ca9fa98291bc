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
import com.pelvevan.engine.commands.context.UpdateContext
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
 * An action that moves and then gives the ball to a team-mate (PlayerSelected), who must catch
 * it. A ball not caught by the team is a turnover. Giving the ball ends the action.
 */
abstract class BallActionProcedure : PlayerMoveActionProcedure() {
    private val catchNode: ParentNode = CatchBall()
    private val bounceNode: Node = BounceLooseBallNode { ExitProcedure() }
    protected val afterThrow: Node = AfterThrow(this)

    /** Checks the receiver and gives the commands that send the ball on its way. */
    abstract fun giveBall(state: Game, rules: Rules, giver: Player, receiver: Player): Command

    override fun onOtherAction(action: GameAction, state: Game, rules: Rules): Command? {
        if (action !is PlayerSelected) return null
        val giver = state.getContext<MoveContext>().player
        val receiver = action.getPlayer(state)
        if (!giver.hasBall()) throw InvalidGameStateException("${giver.name} has no ball")
        if (receiver.team != giver.team || receiver == giver || receiver.location !is PitchCoordinate) {
            throw InvalidGameStateException("${receiver.name} cannot receive the ball")
        }
        return compositeCommandOf(
            UpdateContext(state.getContext<MoveContext>().let { it.copy(squaresMoved = maxOf(it.squaresMoved, 1)) }),
            SetCurrentBall(giver.ball),
            AddContext(CatchContext(receiver)),
            giveBall(state, rules, giver, receiver),
        )
    }

    /** The ball reached the receiver's square: catch it. */
    fun toCatch(): Command = GotoNode(catchNode)

    /** The ball was lost on the way: it bounces, a turnover. */
    fun lost(): Command = GotoNode(afterThrow)

    class CatchBall : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = Catch
        override fun onExitNode(state: Game, rules: Rules): Command = GotoNode((state.stack.currentProcedure as BallActionProcedure).afterThrow)
    }

    class AfterThrow(private val procedure: BallActionProcedure) : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val catcher = state.getContext<CatchContext>()
            val caught = state.currentBall?.carriedBy?.team == catcher.catcher.team
            return buildCompositeCommand {
                add(RemoveContextUsingType(CatchContext::class))
                if (!caught) add(SetTurnOver(TurnOver.STANDARD))
                add(if (state.currentBall?.state == BallState.BOUNCING) GotoNode(procedure.bounceNode) else compositeCommandOf(SetCurrentBall(null), ExitProcedure()))
            }
        }
    }
}

