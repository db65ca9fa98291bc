/*
 * Runs a one-die action of the activated player against one opponent, with a subclass supplying
 * the skill and what the roll does. SelectTarget takes a PlayerSelected and checks it with
 * isAdjacentStandingOpponent. It then stores a TargetPlayerContext, reports the skill and goes to
 * the roll node. Roll reads that context, adds the commands onRoll gives for the D6, and moves on
 * to afterRoll. afterRoll bounces a loose ball before leaving. On exit, the action is marked taken
 * only if a target was picked, and the TargetPlayerContext is removed. A PlayerDeselected before
 * any target leaves the action unmarked.
 */
package com.pelvevan.engine.common.procedures.actions.target

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.PlayerDeselected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.commands.SetTurnOver
import com.pelvevan.engine.common.context.ActivatePlayerContext
import com.pelvevan.engine.common.procedures.BounceLooseBallNode
import com.pelvevan.engine.common.procedures.bouncingBall
import com.pelvevan.engine.common.procedures.getResetPlayerTemporaryModifiersCommands
import com.pelvevan.engine.common.reports.ReportSkillUsed
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.Duration
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.utils.InvalidGameStateException

/** `true` if [target] is an opponent of [attacker] standing next to it. */
fun isAdjacentStandingOpponent(attacker: Player, target: Player): Boolean =
    target.team != attacker.team && target.isStanding &&
        (target.location as? PitchCoordinate)?.isAdjacent(attacker.coordinates) == true

/**
 * The target of a special action against one player.
 */
data class TargetPlayerContext(val attacker: Player, val target: Player) : ProcedureContext

/**
 * A special action against an adjacent standing opponent, decided by one D6: the activated player
 * picks the target (PlayerSelected), the D6 is given, and [onRoll] says what happens. A ball lost
 * on the way bounces. A turnover set by [onRoll] ends the turn.
 */
abstract class TargetedRollActionProcedure : Procedure() {
    /**
     * Reported with ReportSkillUsed as soon as a valid target is picked.
     */
    abstract val skill: SkillType

    /** What the D6 does to attacker and target. */
    abstract fun onRoll(state: Game, rules: Rules, attacker: Player, target: Player, d6: D6Result): Command?

    override val initialNode: Node get() = selectTarget

    /**
     * initialNode is a getter, so it reads this field when asked rather than while the object is
     * being built.
     */
    private val selectTarget: ActionNode = SelectTarget(this)
    /** Takes the D6; a procedure whose D6 may be rerolled gives its own node. */
    protected open val roll: Node = Roll(this)
    /**
     * Bounces the loose ball, then ends the action.
     */
    private val bounce: Node = BounceLooseBallNode { ExitProcedure() }
    /**
     * Protected, so a subclass's own roll node can finish the same way. Because it runs after
     * onRoll's commands, it sees a ball they left bouncing.
     */
    protected val afterRoll: Node = object : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command = if (state.bouncingBall() != null) GotoNode(bounce) else ExitProcedure()
    }

    /**
     * No context is added on entry; the TargetPlayerContext only comes with a chosen target.
     */
    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null

    override fun onExitProcedure(state: Game, rules: Rules): Command {
        val activate = state.getContext<ActivatePlayerContext>()
        // This lookup may return null, which happens when the player was deselected before picking
        // a target.
        val target = state.contexts.getContext(TargetPlayerContext::class)
        // Marking the action taken depends only on whether a target was chosen, not on what the
        // roll did.
        return compositeCommandOf(
            UpdateContext(activate.copyWithMarkedAction(target != null)),
            target?.let { RemoveContextUsingType(TargetPlayerContext::class) },
            *getResetPlayerTemporaryModifiersCommands(state, rules, activate.player, Duration.END_OF_ACTION),
        )
    }

    class SelectTarget(private val procedure: TargetedRollActionProcedure) : ActionNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            // The attacker comes from the ActivatePlayerContext, since this procedure keeps no
            // MoveContext.
            val attacker = state.getContext<ActivatePlayerContext>().player
            return when (action) {
                is PlayerDeselected -> ExitProcedure()
                is PlayerSelected -> {
                    val target = action.getPlayer(state)
                    // An invalid target, such as a team-mate, a fallen opponent or a player not
                    // next to the attacker, stops the action with an error.
                    if (!isAdjacentStandingOpponent(attacker, target)) throw InvalidGameStateException("Not a valid target: ${target.name}")
                    // The context is added before the roll node, because Roll reads the attacker
                    // and target from it.
                    compositeCommandOf(
                        AddContext(TargetPlayerContext(attacker, target)),
                        ReportSkillUsed(attacker, procedure.skill),
                        GotoNode(procedure.roll),
                    )
                }
                else -> throw InvalidGameStateException("Expected a target player: $action")
            }
        }
    }

    class Roll(private val procedure: TargetedRollActionProcedure) : ActionNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            // Any action other than a D6Result is refused.
            val d6 = action as? D6Result ?: throw InvalidGameStateException("Expected a D6Result: $action")
            val context = state.getContext<TargetPlayerContext>()
            // onRoll's commands come before the move to afterRoll, so a turnover or loose ball
            // they set is in place when afterRoll runs.
            return compositeCommandOf(procedure.onRoll(state, rules, context.attacker, context.target, d6), GotoNode(procedure.afterRoll))
        }
    }

    /**
     * turnOver is a helper for subclasses' onRoll that sets a standard turnover.
     */
    companion object {
        /** A turnover for the active team. */
        fun turnOver(): Command = SetTurnOver(TurnOver.STANDARD)
    }
}
