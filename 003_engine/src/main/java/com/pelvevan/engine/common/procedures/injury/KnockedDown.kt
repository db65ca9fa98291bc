package com.pelvevan.engine.common.procedures.injury

import com.pelvevan.engine.actions.D16Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.AbstractRules
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.rules.common.tables.CasualtyResult
import com.pelvevan.engine.rules.common.tables.InjuryResult
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * A player knocked down whose armour and injury are still to be rolled.
 */
data class KnockedDownContext(
    val player: Player,
    val armourBroken: Boolean? = null,
    val injury: InjuryResult? = null,
    val casualty: CasualtyResult? = null,
) : ProcedureContext

/**
 * The rolls after a knock-down, made by the opposing coach: armour (2D6, broken above the
 * player's Armour), then injury (2D6 on the rules' injury table, the Stunty table for Stunty
 * players), then for a casualty the casualty table (D16). The player ends stunned on the pitch or
 * in the dogout.
 */
object KnockedDown : Procedure() {
    override val initialNode: Node = ArmourRoll
    override val rollType: DiceRollType get() = DiceRollType.ARMOUR

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command = RemoveContextUsingType(KnockedDownContext::class)
    override fun isValid(state: Game, rules: Rules) = state.assertContext<KnockedDownContext>()

    private fun twoD6(action: GameAction): List<D6Result> {
        val dice = (action as? DiceRollResults)?.rolls
        if (dice == null || dice.size != 2 || dice.any { it !is D6Result }) throw InvalidGameStateException("Expected two D6: $action")
        return dice.map { it as D6Result }
    }

    private fun toDogout(player: Player, state: PlayerDogoutState, message: String): Command =
        compositeCommandOf(SimpleReport(message), SetPlayerState(player, state, false), SetPlayerLocation(player, Dogout), ExitProcedure())

    abstract class RollNode : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.otherTeam(state.getContext<KnockedDownContext>().player.team)
    }

    object ArmourRoll : RollNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val context = state.getContext<KnockedDownContext>()
            val broken = twoD6(action).sumOf { it.value } > context.player.armour
            return compositeCommandOf(UpdateContext(context.copy(armourBroken = broken)), if (broken) GotoNode(InjuryRoll) else ExitProcedure())
        }
    }

    object InjuryRoll : RollNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val context = state.getContext<KnockedDownContext>()
            val player = context.player
            val (first, second) = twoD6(action)
            val abstractRules = rules as AbstractRules
            val table = if (player.getSkill(SkillType.STUNTY) != null) abstractRules.stuntyInjuryTable else abstractRules.injuryTable
            val injury = table.roll(first, second)
            val update = UpdateContext(context.copy(injury = injury))
            return when (injury) {
                InjuryResult.STUNNED -> compositeCommandOf(update, SimpleReport("${player.name} is stunned"), SetPlayerState(player, PlayerPitchState.STUNNED, false), ExitProcedure())
                InjuryResult.KNOCKED_OUT -> compositeCommandOf(update, toDogout(player, PlayerDogoutState.KNOCKED_OUT, "${player.name} is knocked out"))
                InjuryResult.BADLY_HURT -> compositeCommandOf(update, toDogout(player, PlayerDogoutState.BADLY_HURT, "${player.name} is badly hurt"))
                InjuryResult.CASUALTY -> compositeCommandOf(update, GotoNode(CasualtyRoll))
            }
        }
    }

    object CasualtyRoll : RollNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val d16 = action as? D16Result ?: throw InvalidGameStateException("Expected a D16Result: $action")
            val context = state.getContext<KnockedDownContext>()
            val casualty = (rules as AbstractRules).casualtyTable.roll(d16)
            val dogoutState = when (casualty) {
                CasualtyResult.BADLY_HURT -> PlayerDogoutState.BADLY_HURT
                CasualtyResult.SERIOUSLY_HURT -> PlayerDogoutState.SERIOUSLY_HURT
                CasualtyResult.SERIOUS_INJURY -> PlayerDogoutState.SERIOUS_INJURY
                CasualtyResult.LASTING_INJURY -> PlayerDogoutState.LASTING_INJURY
                CasualtyResult.DEAD -> PlayerDogoutState.DEAD
            }
            return compositeCommandOf(
                UpdateContext(context.copy(casualty = casualty)),
                toDogout(context.player, dogoutState, "${context.player.name} is a casualty: $casualty"),
            )
        }
    }
}
