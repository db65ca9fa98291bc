/*
 * Runs a punt as a small state machine over a shared PuntContext. Entry checks that the active
 * player carries the ball and adds the context. SelectDirection waits for an adjacent square and
 * records the heading, then RollDirection and RollDistance each run a child roll procedure, in
 * that order. RollDistance reads throwToLocation and distanceRoll from the context and moves the
 * ball that far from the punter, then either hands it to BounceBall or leaves it out of bounds.
 * Exit marks the action and the Punt skill as used only when throwToLocation is set, then removes
 * the context.
 */
package com.pelvevan.engine.rules.common.procedures.actions.punt

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerDeselected
import com.pelvevan.engine.bb2025.skills.Punt
import com.pelvevan.engine.bb2025.skills.PuntDirectionRoll
import com.pelvevan.engine.bb2025.skills.PuntDistanceRoll
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.ReversibleCommand
import com.pelvevan.engine.commands.SetBallLocation
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.context.ActivatePlayerContext
import com.pelvevan.engine.common.context.PuntContext
import com.pelvevan.engine.common.procedures.BounceLooseBallNode
import com.pelvevan.engine.common.reports.ReportSkillUsed
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Direction
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * The Punt action: the ball carrier kicks the ball towards an adjacent square
 * (PitchSquareSelected gives the direction); [PuntDirectionRoll] decides how it veers, a D6 how
 * many squares it flies. It then bounces where it lands, or goes out of bounds.
 */
object PuntAction : Procedure() {
    override val initialNode: Node = SelectDirection

    /**
     * Throws before anything is added if the active player has no ball, so every later node can
     * read the punter's ball without checking again.
     */
    override fun onEnterProcedure(state: Game, rules: Rules): Command {
        val punter = state.getContext<ActivatePlayerContext>().player
        if (!punter.hasBall()) throw InvalidGameStateException("${punter.name} has no ball to punt")
        return AddContext(PuntContext(punter))
    }

    /**
     * Runs both when the coach deselects in SelectDirection and after the ball has landed; the
     * context is read first and removed last.
     */
    override fun onExitProcedure(state: Game, rules: Rules): Command {
        val activate = state.getContext<ActivatePlayerContext>()
        val punt = state.getContext<PuntContext>()
        val skill = punt.punter.skills.filterIsInstance<Punt>().firstOrNull()
        // Nothing in this procedure writes throwToLocation before a deselect, so cancelling at the
        // first node passes false to copyWithMarkedAction and skips the skill flag.
        val kicked = punt.throwToLocation != null
        // The reversible command sets the skill flag on execute and clears it on undo, so undoing
        // the punt also gives the special action back.
        return compositeCommandOf(
            UpdateContext(activate.copyWithMarkedAction(kicked)),
            if (kicked && skill != null) ReversibleCommand({ skill.isSpecialActionUsed = true }, { skill.isSpecialActionUsed = false }) else null,
            RemoveContextUsingType(PuntContext::class),
        )
    }

    object SelectDirection : ActionNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val punt = state.getContext<PuntContext>()
            return when (action) {
                is PlayerDeselected -> ExitProcedure()
                is PitchSquareSelected -> {
                    // A square more than one step from the punter is refused with an exception
                    // rather than ignored.
                    if (!punt.punter.coordinates.isAdjacent(action.coordinate)) throw InvalidGameStateException("Not an adjacent square: ${action.coordinate}")
                    // The skill use is reported only here, so a deselect before a square is chosen
                    // leaves no report.
                    compositeCommandOf(
                        ReportSkillUsed(punt.punter, SkillType.PUNT),
                        UpdateContext(punt.copy(selectedDirection = Direction.from(punt.punter.coordinates, action.coordinate))),
                        GotoNode(RollDirection),
                    )
                }
                else -> throw InvalidGameStateException("Expected a direction: $action")
            }
        }
    }

    object RollDirection : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = PuntDirectionRoll
        /**
         * Reached once PuntDirectionRoll has finished, so the distance is always rolled after the
         * direction.
         */
        override fun onExitNode(state: Game, rules: Rules): Command = GotoNode(RollDistance)
    }

    object RollDistance : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = PuntDistanceRoll

        override fun onExitNode(state: Game, rules: Rules): Command {
            val punt = state.getContext<PuntContext>()
            val ball = punt.punter.ball!!
            // The punter's square is moved along throwToLocation by the rolled value; for a roll
            // of 4 the target is four steps from the punter along that heading.
            val target = punt.punter.coordinates.move(punt.throwToLocation!!, punt.distanceRoll!!.result.value)
            // Only the landing square is tested; the squares the ball passes over are not checked.
            return if (target.isOnPitch(rules)) {
                compositeCommandOf(SetBallState.bouncing(ball), SetBallLocation(ball, target), GotoNode(BounceBall))
            } else {
                // An out-of-bounds ball is put on its off-pitch square and the procedure exits
                // without a bounce.
                compositeCommandOf(SetBallState.outOfBounds(ball), SetBallLocation(ball, target), ExitProcedure())
            }
        }
    }

    /**
     * After the bounce, the lambda's ExitProcedure ends the punt, which then runs onExitProcedure.
     */
    val BounceBall: Node = BounceLooseBallNode { ExitProcedure() }
}
