package com.pelvevan.engine.common.procedures.tables.injury

import com.pelvevan.engine.commands.SetSkillUsed
import com.pelvevan.engine.common.context.FoulContext
import com.pelvevan.engine.actions.D16Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.procedures.SkillDecision
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.flow
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.common.procedures.RegenerationRoll
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.rules.common.tables.CasualtyResult
import com.pelvevan.engine.rules.common.tables.InjuryResult
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * The injury roll of the player in the RiskingInjuryContext, after its armour was broken: two D6
 * plus the injury modifier on the rules' injury table (the Stunty table for a Stunty player).
 * Stunned stays on the pitch (stunned in its own team's turn, until the end of its next one);
 * knocked out and hurt players leave it; a casualty rolls a D16 on the casualty table, and a
 * lasting injury a D6 on the lasting injury table; a casualty with Regeneration then takes its
 * RegenerationRoll. A player with Thick Skull who would be knocked
 * out may use it to be stunned instead. A fouler may first use Dirty Player for +1, when that
 * changes the result.
 */
object InjuryRoll : Procedure() {
    override val initialNode: Node = RollInjury
    override val rollType: DiceRollType = DiceRollType.INJURY

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    /** The player leaves the pitch for the dogout in [dogoutState]. */
    fun leavePitch(player: Player, dogoutState: PlayerDogoutState): Command = compositeCommandOf(
        SimpleReport("${player.name}: ${dogoutState.name.lowercase().replace('_', ' ')}"),
        SetPlayerLocation(player, Dogout),
        SetPlayerState(player, dogoutState, true),
    )

    object RollInjury : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = injuryRollOwner(state)

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val dice = readTwoD6(action)
            val context = state.getContext<RiskingInjuryContext>()
            val player = context.player
            val result = table(rules, player).roll(dice[0], dice[1], context.injuryModifier)
            val dirty = dirtyPlayer(state) != null && table(rules, player).roll(dice[0], dice[1], context.injuryModifier + 1) != result
            return compositeCommandOf(
                UpdateContext(context.copy(injuryRoll = dice, injuryResult = result)),
                if (dirty) GotoNode(ChooseToUseDirtyPlayer) else decide(state, player, result),
            )
        }
    }

    fun table(rules: Rules, player: Player) = if (player.getSkill(SkillType.STUNTY) != null) rules.flow.stuntyInjuryTable else rules.flow.injuryTable

    /** Thick Skull is asked for a knock-out, else the [result] applies. */
    fun decide(state: Game, player: Player, result: InjuryResult): Command =
        if (result == InjuryResult.KNOCKED_OUT && player.getSkill(SkillType.THICK_SKULL) != null) GotoNode(ChooseToUseThickSkull) else apply(state, player, result)

    object ChooseToUseDirtyPlayer : SkillDecision(SkillType.DIRTY_PLAYER) {
        override fun player(state: Game): Player = state.getContext<FoulContext>().fouler
        override fun use(state: Game, rules: Rules): Command {
            val context = state.getContext<RiskingInjuryContext>()
            val dice = context.injuryRoll!!
            val result = table(rules, context.player).roll(dice[0], dice[1], context.injuryModifier + 1)
            return compositeCommandOf(SetSkillUsed(dirtyPlayer(state)!!, true), UpdateContext(context.copy(injuryResult = result)), decide(state, context.player, result))
        }
        override fun decline(state: Game, rules: Rules): Command = state.getContext<RiskingInjuryContext>().let { decide(state, it.player, it.injuryResult!!) }
    }

    /** What the injury [result] does to [player]. */
    fun apply(state: Game, player: Player, result: InjuryResult): Command = when (result) {
        InjuryResult.STUNNED -> compositeCommandOf(SimpleReport("${player.name}: stunned"), SetPlayerState(player, if (player.team == state.activeTeam) PlayerPitchState.STUNNED_OWN_TURN else PlayerPitchState.STUNNED, false), ExitProcedure())
        InjuryResult.KNOCKED_OUT -> compositeCommandOf(leavePitch(player, PlayerDogoutState.KNOCKED_OUT), ExitProcedure())
        InjuryResult.BADLY_HURT -> compositeCommandOf(leavePitch(player, PlayerDogoutState.BADLY_HURT), ExitProcedure())
        InjuryResult.CASUALTY -> GotoNode(RollCasualty)
    }

    object ChooseToUseThickSkull : SkillDecision(SkillType.THICK_SKULL) {
        override fun player(state: Game): Player = state.getContext<RiskingInjuryContext>().player
        override fun use(state: Game, rules: Rules): Command = state.getContext<RiskingInjuryContext>().let {
            compositeCommandOf(UpdateContext(it.copy(injuryResult = InjuryResult.STUNNED)), apply(state, it.player, InjuryResult.STUNNED))
        }
        override fun decline(state: Game, rules: Rules): Command = apply(state, player(state), InjuryResult.KNOCKED_OUT)
    }

    object RollCasualty : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = injuryRollOwner(state)

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val d16 = action as? D16Result ?: throw InvalidGameStateException("Expected a D16Result: $action")
            val context = state.getContext<RiskingInjuryContext>()
            val result = rules.flow.casualtyTable.roll(d16)
            return compositeCommandOf(
                UpdateContext(context.copy(casualtyRoll = d16, casualtyResult = result)),
                if (result == CasualtyResult.LASTING_INJURY) GotoNode(RollLastingInjury) else casualty(context.player, PlayerDogoutState.valueOf(result.name)),
            )
        }
    }

    object RollLastingInjury : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = injuryRollOwner(state)

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val d6 = action as? D6Result ?: throw InvalidGameStateException("Expected a D6Result: $action")
            val context = state.getContext<RiskingInjuryContext>()
            val injury = rules.flow.lastingInjuryTable.roll(d6)
            return compositeCommandOf(
                UpdateContext(context.copy(lastingInjury = injury)),
                SimpleReport("${context.player.name}: ${injury.name.lowercase().replace('_', ' ')}"),
                casualty(context.player, PlayerDogoutState.LASTING_INJURY),
            )
        }
    }

    /** The casualty [player] leaves the pitch in [dogoutState], unless it may regenerate first. */
    fun casualty(player: Player, dogoutState: PlayerDogoutState): Command =
        if (player.getSkill(SkillType.REGENERATION) != null) GotoNode(Regenerate) else compositeCommandOf(leavePitch(player, dogoutState), ExitProcedure())

    /** The RegenerationRoll: a regenerated player goes to the reserves, any other leaves as a casualty. */
    object Regenerate : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = RegenerationRoll

        override fun onExitNode(state: Game, rules: Rules): Command {
            val context = state.getContext<RiskingInjuryContext>()
            val casualty = if (context.lastingInjury != null) PlayerDogoutState.LASTING_INJURY else PlayerDogoutState.valueOf(context.casualtyResult!!.name)
            return compositeCommandOf(leavePitch(context.player, if (context.regenerated) PlayerDogoutState.RESERVE else casualty), ExitProcedure())
        }
    }
}
