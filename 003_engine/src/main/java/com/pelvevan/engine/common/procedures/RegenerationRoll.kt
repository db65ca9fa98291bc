/*
 * Resolves a regeneration in up to two steps on the shared RiskingInjuryContext: RollRegeneration
 * stores the D6 and whether it succeeded, then either exits or, on a 3 with an after-injury effect
 * still playable, moves to ChooseToUsePlagueDoctor, whose Confirm overrides the result to
 * regenerated. The outcome is left in the context for whoever runs this procedure to read after it
 * ends.
 */
package com.pelvevan.engine.common.procedures

import com.pelvevan.engine.actions.Cancel
import com.pelvevan.engine.actions.Confirm
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.ReversibleCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.inducements.InducementEffect
import com.pelvevan.engine.model.inducements.Timing
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * The regeneration roll of a casualty with Regeneration (the RiskingInjuryContext's player): on a
 * D6 of 4+ the casualty is ignored. When a 3 fails it and the player's team has a Plague Doctor
 * (its effect played after an injury) left, its coach may use it for +1.
 */
object RegenerationRoll : Procedure() {
    override val initialNode: Node = RollRegeneration
    override val rollType: DiceRollType = DiceRollType.REGENERATION

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    /** The Plague Doctor [team] may still use. */
    fun plagueDoctor(state: Game, rules: Rules, team: Team): InducementEffect? =
        getPlayableEffects(state, rules, team, Timing.AFTER_INJURY).firstOrNull()

    object RollRegeneration : ActionNode() {
        // The casualty's own coach rolls, so the owner follows the context's player, not the
        // active team.
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<RiskingInjuryContext>().player.team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val d6 = action as? D6Result ?: throw InvalidGameStateException("Expected a D6Result: $action")
            val context = state.getContext<RiskingInjuryContext>()
            // Only a 3 is offered the doctor, since its +1 lifts exactly a 3 to the 4 needed; any
            // other value is settled by the roll alone.
            val doctor = d6.value == 3 && plagueDoctor(state, rules, context.player.team) != null
            // regenerated is stored from the plain roll before any choice, so Cancel needs no
            // update: a 3 stays a failure unless Confirm overwrites it.
            return compositeCommandOf(
                SimpleReport("${context.player.name}: regeneration roll ${d6.value}"),
                UpdateContext(context.copy(regenerationRoll = d6, regenerated = d6.value >= 4)),
                if (doctor) GotoNode(ChooseToUsePlagueDoctor) else ExitProcedure(),
            )
        }
    }

    /** Confirm spends the Plague Doctor and the player regenerates; Cancel keeps the casualty. */
    object ChooseToUsePlagueDoctor : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<RiskingInjuryContext>().player.team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val context = state.getContext<RiskingInjuryContext>()
            return when (action) {
                is Confirm -> {
                    // The effect is looked up again here; the !! expects the after-injury effect
                    // that brought RollRegeneration to this node to still be playable.
                    val doctor = plagueDoctor(state, rules, context.player.team)!!
                    // The used flag is set through a ReversibleCommand, so undoing it returns the
                    // doctor to unused.
                    compositeCommandOf(
                        ReversibleCommand({ doctor.used = true }, { doctor.used = false }),
                        SimpleReport("${context.player.team.name} uses ${doctor.name}"),
                        UpdateContext(context.copy(regenerated = true)),
                        ExitProcedure(),
                    )
                }
                is Cancel -> ExitProcedure()
                else -> throw InvalidGameStateException("Expected Confirm or Cancel: $action")
            }
        }
    }
}
