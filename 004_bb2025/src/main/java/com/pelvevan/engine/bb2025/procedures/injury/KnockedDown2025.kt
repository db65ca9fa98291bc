package com.pelvevan.engine.bb2025.procedures.injury

import com.pelvevan.engine.bb2025.skills.SafePairOfHandsStep
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.common.procedures.SkillDecision
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.utils.InvalidGameStateException
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.RemoveContextUsingReference
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.procedures.knockDownCommands
import com.pelvevan.engine.common.procedures.tables.injury.ArmourRoll
import com.pelvevan.engine.common.procedures.tables.injury.InjuryRoll
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.rules.Rules

/**
 * A player going down (the newest RiskingInjuryContext): placed prone if still standing (a ball
 * held bounces), then the armour roll and, if the armour is broken, the injury roll. The context
 * is removed at the end. A ball carrier with Safe Pair of Hands may place the ball instead of
 * letting it bounce (SafePairOfHandsStep). A player with Steady Footing may use it first: on a D6 of 6 it stays on
 * its feet, with no armour roll.
 */
abstract class GoingDown2025 : Procedure() {
    override val initialNode: Node get() = checkSteadyFooting

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null

    override fun onExitProcedure(state: Game, rules: Rules): Command = RemoveContextUsingReference(state.getContext<RiskingInjuryContext>())

    private val checkSteadyFooting: Node = object : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command =
            GotoNode(if (state.getContext<RiskingInjuryContext>().player.getSkill(SkillType.STEADY_FOOTING) != null) ChooseToUseSteadyFooting else placeProne)
    }

    val ChooseToUseSteadyFooting: Node = object : SkillDecision(SkillType.STEADY_FOOTING) {
        override fun player(state: Game): Player = state.getContext<RiskingInjuryContext>().player
        override fun use(state: Game, rules: Rules): Command = GotoNode(rollSteadyFooting)
        override fun decline(state: Game, rules: Rules): Command = GotoNode(placeProne)
    }

    private val rollSteadyFooting: Node = object : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<RiskingInjuryContext>().player.team
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val d6 = action as? D6Result ?: throw InvalidGameStateException("Expected a D6Result: $action")
            val player = state.getContext<RiskingInjuryContext>().player
            return if (d6.value == 6) compositeCommandOf(SetPlayerState(player, PlayerPitchState.STANDING, true), ExitProcedure()) else GotoNode(placeProne)
        }
    }

    val placeProne: Node = PlaceProne(this)

    /** A ball carrier going down may place the ball with Safe Pair of Hands. */
    private val safePairOfHands: Node = object : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = SafePairOfHandsStep
        override fun onExitNode(state: Game, rules: Rules): Command = GotoNode(rollArmour)
    }
    val rollArmour: Node = RollArmour(this)
    val rollInjury: Node = RollInjury()

    class PlaceProne(private val procedure: GoingDown2025) : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val player = state.getContext<RiskingInjuryContext>().player
            return compositeCommandOf(if (player.isStanding) knockDownCommands(player) else null, GotoNode(procedure.safePairOfHands))
        }
    }

    class RollArmour(private val procedure: GoingDown2025) : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = ArmourRoll
        override fun onExitNode(state: Game, rules: Rules): Command =
            if (state.getContext<RiskingInjuryContext>().armourBroken == true) GotoNode(procedure.rollInjury) else ExitProcedure()
    }

    class RollInjury : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = InjuryRoll
        override fun onExitNode(state: Game, rules: Rules): Command = ExitProcedure()
    }
}

/** A player knocked down by an opponent (a block). */
object KnockedDown2025 : GoingDown2025()

/** A player who fell over (a failed dodge or rush). */
object FallingOver2025 : GoingDown2025()
