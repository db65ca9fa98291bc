/*
 * Casts Zap in three steps. SelectTarget checks the chosen player and adds a ZapContext. Roll then
 * runs ZapRoll as a child procedure. When that child exits, the result is reported, and a zapped
 * target is knocked down. If the zapped target held the ball, BounceBall runs before the exit.
 * ZapRoll treats the target as the rolling player, so it reports success from the target's side,
 * which is the inverse of ZapContext.isSuccess.
 */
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
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.common.procedures.dicerolls.D6ContextRollProcedure
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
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
 * The target of a Zap and the roll against it; [isSuccess] when the Zap works.
 */
data class ZapContext(
    val team: Team,
    val target: Player,
    val roll: D6DieRoll? = null,
    val isSuccess: Boolean = false,
)  : ProcedureContext

/**
 * Casting Zap: the casting team picks a standing player on the pitch (PlayerSelected), then
 * [ZapRoll] decides; a zapped target is knocked down.
 */
object CastZap : Procedure() {
    override val initialNode: Node = SelectTarget

    /**
     * The context is created only once a target is chosen, not on entry.
     */
    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    /**
     * If the procedure ends before a target is selected, no ZapContext exists, and exiting issues
     * no command.
     */
    override fun onExitProcedure(state: Game, rules: Rules): Command? =
        state.contexts.getContext(ZapContext::class)?.let { RemoveContextUsingType(ZapContext::class) }

    object SelectTarget : ActionNode() {
        /**
         * The casting team comes from UseInducementContext and picks the target.
         */
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<UseInducementContext>().team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val target = (action as? PlayerSelected)?.getPlayer(state) ?: throw InvalidGameStateException("Expected a target player: $action")
            // Rejects a target that is off the pitch or not standing, by throwing before any
            // context is added.
            if (!target.location.isOnPitch(rules) || !target.isStanding) throw InvalidGameStateException("${target.name} cannot be zapped")
            return compositeCommandOf(AddContext(ZapContext(state.getContext<UseInducementContext>().team, target)), GotoNode(Roll))
        }
    }

    object Roll : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = ZapRoll

        override fun onExitNode(state: Game, rules: Rules): Command {
            val context = state.getContext<ZapContext>()
            val target = context.target
            // Only a successful Zap knocks the target down. hasBall is checked on the target as
            // stored in the context, and a ball carrier's ball is then bounced.
            return compositeCommandOf(
                SimpleReport(if (context.isSuccess) "${target.name} is zapped" else "${target.name} resists the Zap"),
                if (context.isSuccess) knockDownCommands(target) else null,
                if (context.isSuccess && target.hasBall()) GotoNode(BounceBall) else ExitProcedure(),
            )
        }
    }

    val BounceBall: Node = BounceLooseBallNode { ExitProcedure() }
}

/**
 * The D6 of a Zap: it works if the roll reaches the target's strength (a 6 always works, a 1 never
 * does). The target resists with its rerolls.
 */
object ZapRoll : D6ContextRollProcedure<ZapContext>(ZapContext::class) {
    override val rollType: DiceRollType = DiceRollType.ZAP

    /**
     * The target is the rolling player, so its rerolls are the ones offered.
     */
    override fun player(context: ZapContext): Player = context.target
    override fun roll(context: ZapContext): D6DieRoll? = context.roll
    /**
     * Returns null before any roll. After a roll it is the inverse of the Zap working. For
     * example, a working Zap gives false, meaning the target failed to resist.
     */
    override fun isSuccess(context: ZapContext): Boolean? = context.roll?.let { !context.isSuccess }

    override fun withRoll(state: Game, rules: Rules, context: ZapContext, roll: D6DieRoll): ZapContext {
        val d6 = roll.result.value
        // A 6 always works. Otherwise the roll must be above 1 and at least the target's strength.
        // Against strength 4, a 4 works and a 3 does not. Against strength 7, a 6 still works.
        // Against strength 1, a 1 fails.
        return context.copy(roll = roll, isSuccess = d6 == 6 || (d6 > 1 && d6 >= context.target.strength))
    }
}
