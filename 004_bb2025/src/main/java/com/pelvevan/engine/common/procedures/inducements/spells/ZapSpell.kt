package com.pelvevan.engine.common.procedures.inducements.spells

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.context.UseInducementContext
import com.pelvevan.engine.common.procedures.BounceLooseBallNode
import com.pelvevan.engine.common.procedures.bouncingBall
import com.pelvevan.engine.common.procedures.knockDownCommands
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.inducements.wizard.Spell
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.utils.InvalidGameStateException
import kotlinx.serialization.Serializable

/**
 * A Zap spell; cast through [ZapRoll].
 */
@Serializable
abstract class ZapSpell : Spell

/**
 * The target of a Zap and the roll against it.
 */
data class ZapContext(
    val team: Team,
    val target: Player? = null,
    val roll: D6Result? = null,
    val isSuccess: Boolean = false,
)  : ProcedureContext

/**
 * Casting Zap: the casting team picks a standing player on the pitch (PlayerSelected), then a D6
 * is rolled. The spell works if the roll reaches the target's strength (a 6 always works, a 1
 * never does); the target is then knocked down.
 */
object ZapRoll : Procedure() {
    override val initialNode: Node = SelectTarget
    override val rollType: DiceRollType = DiceRollType.WIZARD

    override fun onEnterProcedure(state: Game, rules: Rules): Command = AddContext(ZapContext(state.getContext<UseInducementContext>().team))
    override fun onExitProcedure(state: Game, rules: Rules): Command = RemoveContextUsingType(ZapContext::class)

    object SelectTarget : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<ZapContext>().team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val target = (action as? PlayerSelected)?.getPlayer(state) ?: throw InvalidGameStateException("Expected a target player: $action")
            if (!target.location.isOnPitch(rules) || !target.isStanding) throw InvalidGameStateException("${target.name} cannot be zapped")
            return compositeCommandOf(UpdateContext(state.getContext<ZapContext>().copy(target = target)), GotoNode(Roll))
        }
    }

    object Roll : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<ZapContext>().team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val d6 = action as? D6Result ?: throw InvalidGameStateException("Expected a D6Result: $action")
            val context = state.getContext<ZapContext>()
            val target = context.target!!
            val success = d6.value == 6 || (d6.value > 1 && d6.value >= target.strength)
            return compositeCommandOf(
                UpdateContext(context.copy(roll = d6, isSuccess = success)),
                SimpleReport(if (success) "${target.name} is zapped" else "${target.name} resists the Zap"),
                if (success) knockDownCommands(target) else null,
                if (success && target.hasBall()) GotoNode(BounceBall) else ExitProcedure(),
            )
        }
    }

    val BounceBall: Node = BounceLooseBallNode { ExitProcedure() }
}
