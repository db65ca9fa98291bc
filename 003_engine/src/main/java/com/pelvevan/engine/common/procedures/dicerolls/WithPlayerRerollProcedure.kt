package com.pelvevan.engine.common.procedures.dicerolls

import com.pelvevan.engine.actions.DieResult
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.NoRerollSelected
import com.pelvevan.engine.actions.RerollSourceSelected
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingReference
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.context.UseRerollContext
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.DieRoll
import com.pelvevan.engine.common.procedures.rerolls.ProRoll
import com.pelvevan.engine.rules.common.skills.RerollSource
import com.pelvevan.engine.rules.common.skills.Skill
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.rules.common.skills.TeamReroll
import com.pelvevan.engine.common.AbstractRules
import com.pelvevan.engine.utils.InvalidGameStateException
import kotlin.reflect.KClass

/**
 * What a reroll decision needs: whose roll, the roll, and whether it already succeeded (`null`
 * when success is not known from the die alone).
 */
data class RerollData(
    val player: Player,
    val roll: DieRoll<*>,
    val isSuccess: Boolean?,
)

/**
 * A single die rolled for a player, which the player may reroll: the die (rollDie), then, if the
 * roll did not succeed and a reroll source is available, the choice of a source or none
 * (chooseReRollSource), then the new die (reRollDie).
 *
 * The nodes take the procedure they belong to, or find it on the stack when built without it.
 */
abstract class WithPlayerRerollProcedure : Procedure() {
    abstract override val rollType: DiceRollType
    abstract val rollDie: ActionNode
    /** An AbstractChooseRerollSource of this procedure. */
    abstract val chooseReRollSource: ActionNode
    abstract val reRollDie: ActionNode

    abstract fun onEnterRollProcedure(state: Game, rules: Rules): Command?
    abstract fun onExitRollProcedure(state: Game, rules: Rules): Command?

    /** The player whose roll it is; that player's coach decides on rerolls. */
    abstract fun getActionOwner(state: Game): Player

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = onEnterRollProcedure(state, rules)

    override fun onExitProcedure(state: Game, rules: Rules): Command? = onExitRollProcedure(state, rules)

    /** Decides after the first die whether a reroll is offered. */
    val checkForReroll: Node = CheckForReroll(this)

    /**
     * The reroll sources offered for the current roll: none if the roll succeeded or was rerolled.
     */
    fun getRerollSources(state: Game, rules: Rules): List<RerollSource> {
        val data = (chooseReRollSource as AbstractChooseRerollSource).getRerollData(state, rules)
        if (data.isSuccess == true || rollType == DiceRollType.PRO || !rules.isRerollAllowed(listOf(data.roll))) return emptyList()
        return rules.getAvailableRerollSources(state, data.player, rollType)
    }

    /** Runs the rules' follow-up of a team reroll, then the reroll. */
    val teamRerollFollowUp: Node = TeamRerollFollowUp { GotoNode(reRollDie) }

    class CheckForReroll(private val procedure: WithPlayerRerollProcedure) : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command =
            if (procedure.getRerollSources(state, rules).isEmpty()) ExitProcedure() else GotoNode(procedure.chooseReRollSource)
    }

    /**
     * Takes a die and stores it in the procedure's context through [updateContext].
     */
    abstract class RollDieNode<R : DieResult>(
        private val procedure: WithPlayerRerollProcedure?,
        private val dieType: KClass<R>,
    ) : ActionNode() {
        abstract fun updateContext(state: Game, rules: Rules, result: R): ProcedureContext

        override fun actionOwner(state: Game, rules: Rules): Team = owningProcedure(procedure, state).getActionOwner(state).team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val die = castDie(action, dieType)
            return compositeCommandOf(
                UpdateContext(updateContext(state, rules, die)),
                GotoNode(owningProcedure(procedure, state).checkForReroll),
            )
        }
    }

    /**
     * Takes the rerolled die, stores it through [updateContext] and ends the procedure. The
     * reroll context holding the source is removed.
     */
    abstract class ReRollDieNode<R : DieResult>(
        private val procedure: WithPlayerRerollProcedure?,
        private val dieType: KClass<R>,
    ) : ActionNode() {
        abstract fun updateContext(state: Game, rules: Rules, result: R): ProcedureContext

        override fun actionOwner(state: Game, rules: Rules): Team = owningProcedure(procedure, state).getActionOwner(state).team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val die = castDie(action, dieType)
            return compositeCommandOf(
                UpdateContext(updateContext(state, rules, die)),
                RemoveContextUsingReference(state.rerollContext),
                ExitProcedure(),
            )
        }
    }

    /**
     * Offers the available reroll sources; takes NoRerollSelected or RerollSourceSelected.
     */
    abstract class AbstractChooseRerollSource(private val procedure: WithPlayerRerollProcedure? = null) : ActionNode() {
        abstract fun getRerollData(state: Game, rules: Rules): RerollData

        override fun actionOwner(state: Game, rules: Rules): Team = owningProcedure(procedure, state).getActionOwner(state).team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val owner = owningProcedure(procedure, state)
            return when (action) {
                is NoRerollSelected -> ExitProcedure()
                is RerollSourceSelected -> {
                    val source = owner.getRerollSources(state, rules).firstOrNull { it.rerollSourceId == action.source }
                        ?: throw InvalidGameStateException("Reroll source not available: ${action.source.id}")
                    val data = getRerollData(state, rules)
                    compositeCommandOf(
                        source.useRerollCommand(state),
                        AddContext(UseRerollContext(owner.rollType, listOf(data.roll), data.player, source)),
                        GotoNode(if (teamRerollProcedure(state, rules, source) != null) owner.teamRerollFollowUp else owner.reRollDie),
                    )
                }
                else -> throw InvalidGameStateException("Expected a reroll choice: $action")
            }
        }
    }

    /**
     * Runs the procedure that follows a team reroll (see AbstractRules.getTeamRerollProcedure) or
     * the Pro roll, then [next], unless that procedure aborted the reroll.
     */
    class TeamRerollFollowUp(private val next: () -> Command) : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure =
            teamRerollProcedure(state, rules, state.rerollContext.source!!)!!

        override fun onExitNode(state: Game, rules: Rules): Command =
            if (state.rerollContext.rerollAborted) compositeCommandOf(RemoveContextUsingReference(state.rerollContext), ExitProcedure()) else next()
    }

    companion object {
        /**
         * The follow-up procedure of using [source]: the Pro roll for Pro, else for a team reroll
         * the rules' one, if any.
         */
        fun teamRerollProcedure(state: Game, rules: Rules, source: RerollSource): Procedure? =
            if ((source as? Skill<*>)?.type == SkillType.PRO) ProRoll
            else (source as? TeamReroll)?.let { (rules as? AbstractRules)?.getTeamRerollProcedure(state, it.team) }

        internal fun owningProcedure(procedure: WithPlayerRerollProcedure?, state: Game): WithPlayerRerollProcedure =
            procedure ?: state.stack.currentProcedure as? WithPlayerRerollProcedure
                ?: throw InvalidGameStateException("Not in a reroll procedure: ${state.stack.currentProcedure}")

        internal fun <R : DieResult> castDie(action: GameAction, dieType: KClass<R>): R {
            if (!dieType.isInstance(action)) throw InvalidGameStateException("Expected a ${dieType.simpleName}: $action")
            @Suppress("UNCHECKED_CAST")
            return action as R
        }
    }
}
