package com.pelvevan.engine.common.procedures.actions.handoff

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
import com.pelvevan.engine.common.procedures.actions.pass.BallActionProcedure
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
 * The Hand-off action: moving, then handing the ball to an adjacent standing team-mate, who
 * catches it.
 */
object HandOffAction : BallActionProcedure() {
    override fun giveBall(state: Game, rules: Rules, giver: Player, receiver: Player): Command {
        if (!receiver.isStanding || !receiver.coordinates.isAdjacent(giver.coordinates)) throw InvalidGameStateException("${receiver.name} is not next to ${giver.name}")
        val ball = giver.ball!!
        return compositeCommandOf(SetBallState(ball, BallState.IN_AIR), SetBallLocation(ball, receiver.coordinates), toCatch())
    }
}

