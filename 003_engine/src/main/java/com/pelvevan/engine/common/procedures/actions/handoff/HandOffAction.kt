/*
 * Lets the mover hand the ball to a team-mate, building on the move procedure. While moving, the
 * Move node passes each action it does not handle to onOtherAction, and a PlayerSelected is taken
 * as the receiver. After checking both players, it puts the ball in the air over the receiver's
 * square and goes to catchHandOff. If the ball ends up CARRIED, the action ends. Otherwise it goes
 * to bounceAfterHandOff, which bounces the ball and then adds the turnOverUnlessHeldBy command for
 * the active team before leaving.
 */
package com.pelvevan.engine.common.procedures.actions.handoff

import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallLocation
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.procedures.BounceLooseBallNode
import com.pelvevan.engine.common.procedures.CatchBallNode
import com.pelvevan.engine.common.procedures.actions.move.PlayerMoveActionProcedure
import com.pelvevan.engine.common.procedures.canCatch
import com.pelvevan.engine.common.procedures.turnOverUnlessHeldBy
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.BallState
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.MoveContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * The Hand-off action: moving, then, holding the ball, handing it to an adjacent standing
 * team-mate (PlayerSelected), who tries to catch it. The hand-off ends the action; unless a
 * team-mate ends up holding the ball, it is a turnover.
 */
object HandOffAction : PlayerMoveActionProcedure() {
    /**
     * The turnover check runs only after the bounce, so it sees where the loose ball finally
     * landed.
     */
    private val bounceAfterHandOff: Node = BounceLooseBallNode { state -> compositeCommandOf(turnOverUnlessHeldBy(state, state.activeTeamOrThrow()), ExitProcedure()) }
    /**
     * CARRIED after the catch means the receiver holds the ball.
     */
    private val catchHandOff: Node = CatchBallNode { state ->
        if (state.ball.state == BallState.CARRIED) ExitProcedure() else GotoNode(bounceAfterHandOff)
    }

    override fun onOtherAction(action: GameAction, state: Game, rules: Rules): Command? {
        // Any other action gives null, so the Move node throws its "Expected a square or the end
        // of the action" error.
        if (action !is PlayerSelected) return null
        val move = state.getContext<MoveContext>()
        val giver = move.player
        val receiver = action.getPlayer(state)
        // A receiver whose location is not a PitchCoordinate gives null from the safe cast, so it
        // counts as not adjacent.
        val adjacent = (receiver.location as? PitchCoordinate)?.isAdjacent(giver.coordinates) == true
        // The hand-off is refused if any one of these five checks fails.
        if (!giver.isStanding || !giver.hasBall() || receiver.team != giver.team || !receiver.canCatch() || !adjacent) {
            throw InvalidGameStateException("${giver.name} cannot hand the ball to ${receiver.name}")
        }
        val ball = giver.ball!!
        // onExitProcedure marks the action taken only when squaresMoved > 0, so a hand-off without
        // a step still counts. For example, 0 becomes 1, while 3 stays 3.
        return compositeCommandOf(
            UpdateContext(move.copy(squaresMoved = maxOf(move.squaresMoved, 1))),
            SetBallState(ball, BallState.IN_AIR),
            SetBallLocation(ball, receiver.coordinates),
            GotoNode(catchHandOff),
        )
    }
}
