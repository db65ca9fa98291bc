/*
 * Lets the mover throw the ball, building on the move procedure. A PassTypeSelected reaches
 * onOtherAction from the Move node and leads to selectTarget. There, a PitchSquareSelected is
 * checked against the rules' range ruler, and its PassContext (thrower, square, range) is added
 * for the pass step that ThrowBall runs as a child procedure. When that step returns, ThrowBall
 * removes the PassContext and ends the action. A Cancel during target selection goes back to
 * moving.
 */
package com.pelvevan.engine.common.procedures.actions.pass

import com.pelvevan.engine.actions.Cancel
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.PassTypeSelected
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.context.PassContext
import com.pelvevan.engine.common.flow
import com.pelvevan.engine.common.procedures.actions.move.PlayerMoveActionProcedure
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.MoveContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.actions.PassType
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * The Pass action: moving, then, holding the ball, a standard pass (PassTypeSelected) to a square
 * in range of the rules' range ruler (PitchSquareSelected; Cancel goes back to moving), thrown by
 * the rules' pass step. The pass ends the action.
 */
object PassAction : PlayerMoveActionProcedure() {
    /**
     * Waits for the square to throw to, or for Cancel.
     */
    private val selectTarget: ActionNode = SelectTarget()
    /**
     * Runs the rules' pass step, then ends the action.
     */
    private val throwBall: Node = ThrowBall()

    override fun onOtherAction(action: GameAction, state: Game, rules: Rules): Command? {
        // Only a standard pass is taken here; any other pass type, or any other action, gives
        // null, and the Move node rejects it.
        if (action !is PassTypeSelected || action.type != PassType.STANDARD) return null
        val move = state.getContext<MoveContext>()
        // The thrower has to be standing and holding the ball.
        if (!move.player.isStanding || !move.player.hasBall()) throw InvalidGameStateException("${move.player.name} has no ball to pass")
        // squaresMoved is raised to at least 1 so that onExitProcedure marks the action taken even
        // without a step. This raised value stays in place if the pass is then cancelled.
        return compositeCommandOf(UpdateContext(move.copy(squaresMoved = maxOf(move.squaresMoved, 1))), GotoNode(selectTarget))
    }

    /**
     * Reads the thrower from the MoveContext, which stays in place until the procedure exits.
     */
    class SelectTarget : ActionNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val thrower = state.getContext<MoveContext>().player
            return when (action) {
                is Cancel -> GotoNode(PassAction.initialNode)
                is PitchSquareSelected -> {
                    // The range ruler maps the distance to a range, and null means the square is
                    // out of reach.
                    val range = rules.flow.rangeRuler.getRange(thrower.coordinates.distanceTo(action.coordinate))
                    // Both checks must pass; an unreachable square or one off the pitch is
                    // refused.
                    if (range == null || !action.coordinate.isOnPitch(rules)) throw InvalidGameStateException("Cannot pass to ${action.coordinate}")
                    // The PassContext has to be added before the pass step starts, since that step
                    // works from it.
                    compositeCommandOf(AddContext(PassContext(thrower, action.coordinate, range)), GotoNode(PassAction.throwBall))
                }
                else -> throw InvalidGameStateException("Expected a square to pass to or Cancel: $action")
            }
        }
    }

    class ThrowBall : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = rules.flow.passStep
        /**
         * The PassContext is removed before the exit, so nothing is left over for the next action.
         */
        override fun onExitNode(state: Game, rules: Rules): Command = compositeCommandOf(RemoveContextUsingType(PassContext::class), ExitProcedure())
    }
}
