package com.pelvevan.engine.common.procedures

import com.pelvevan.engine.actions.D8Result
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallLocation
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.BallState
import com.pelvevan.engine.model.Direction
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * Bounces the current ball one square in the direction of a D8. A player standing in the square it
 * lands in tries to catch it and, failing that, it bounces on, as it does from a player who
 * cannot catch; a ball leaving the pitch goes out of bounds.
 */
object Bounce : Procedure() {
    override val initialNode: Node = RollDirection
    override val rollType: DiceRollType = DiceRollType.BOUNCE

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    override fun isValid(state: Game, rules: Rules) {
        val ball = state.currentBall ?: throw InvalidGameStateException("No current ball to bounce")
        if (ball.location !is PitchCoordinate) throw InvalidGameStateException("Ball is not on the pitch: ${ball.location}")
    }

    /** D8 faces: 1-3 the row above (left to right), 4 left, 5 right, 6-8 the row below. */
    fun direction(d8: D8Result): Direction = when (d8.value) {
        1 -> Direction.UP_LEFT
        2 -> Direction.UP
        3 -> Direction.UP_RIGHT
        4 -> Direction.LEFT
        5 -> Direction.RIGHT
        6 -> Direction.DOWN_LEFT
        7 -> Direction.DOWN
        else -> Direction.DOWN_RIGHT
    }

    object RollDirection : ActionNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val d8 = action as? D8Result ?: throw InvalidGameStateException("Expected a D8Result: $action")
            val ball = state.currentBall!!
            val target = (ball.location as PitchCoordinate).move(direction(d8))
            return when {
                !target.isOnPitch(rules) -> compositeCommandOf(SetBallLocation(ball, target), SetBallState.outOfBounds(ball), ExitProcedure())
                state.getPlayerAt(target)?.canCatch() == true -> compositeCommandOf(SetBallLocation(ball, target), GotoNode(CatchBall))
                state.getPlayerAt(target) != null -> compositeCommandOf(SetBallLocation(ball, target), GotoNode(RollDirection))
                else -> compositeCommandOf(SetBallLocation(ball, target), SetBallState.onGround(ball), ExitProcedure())
            }
        }
    }

    val CatchBall: Node = CatchBallNode { state -> if (state.ballInPlay.state == BallState.CARRIED) ExitProcedure() else GotoNode(RollDirection) }
}
