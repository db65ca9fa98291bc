/*
 * Rolls one die for the BB2025 Dauntless skill during a block, with an optional reroll, and stores
 * the die and any resulting strength modifier in the DauntlessRollContext. Entering the procedure
 * reports that the attacker used the skill. RollDie and ReRollDie write the die and the modifier
 * into a copy of the context. ChooseReRollSource supplies the attacker and the roll for the reroll
 * choice. Exiting reports the final context. Every member reads that context with getContext, so
 * it must already be present, which isValid checks.
 */
package com.pelvevan.engine.bb2025.procedures.actions.block

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.bb2025.context.DauntlessRollContext
import com.pelvevan.engine.bb2025.reports.ReportDauntlessResult
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.common.procedures.dicerolls.D6WithPlayerRerollProcedure
import com.pelvevan.engine.common.procedures.dicerolls.RerollData
import com.pelvevan.engine.common.reports.ReportSkillUsed
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.modifiers.DauntlessStrengthModifier
import com.pelvevan.engine.model.modifiers.StatModifier
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
import com.pelvevan.engine.rules.common.skills.Duration
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * BB2025 version of the dauntless roll procedure.
 */
object DauntlessRoll: D6WithPlayerRerollProcedure() {
    override val rollType: DiceRollType = DiceRollType.DAUNTLESS
    override val initialNode: Node
        get() = RollDie

    override fun onEnterRollProcedure(
        state: Game,
        rules: Rules
    ): Command {
        val context = state.getContext<DauntlessRollContext>()
        return ReportSkillUsed(context.attacker, SkillType.DAUNTLESS)
    }

    override fun onExitRollProcedure(
        state: Game,
        rules: Rules
    ): Command {
        val context = state.getContext<DauntlessRollContext>()
        return ReportDauntlessResult(context)
    }

    /**
     * Throws rather than returning a result, so a missing context fails here rather than on a
     * later getContext call.
     */
    override fun isValid(state: Game, rules: Rules) {
        if (state.contexts.getContext(DauntlessRollContext::class) == null) {
            throw InvalidGameStateException("Missing context of type: ${DauntlessRollContext::class.simpleName}")
        }
    }

    /**
     * The attacker owns the roll, matching the player used in the skill report and in RerollData.
     */
    override fun getActionOwner(state: Game): Player {
        val context = state.getContext<DauntlessRollContext>()
        return context.attacker
    }

    override val RollDie: AbstractRollDie = object : AbstractRollDie() {
        override fun updateContext(
            state: Game,
            rules: Rules,
            d6: D6Result
        ): ProcedureContext {
            val context: DauntlessRollContext = state.getContext()
            // Roll and modifier are replaced together, so the modifier always matches the die that
            // is stored.
            return context.copy(
                roll = D6DieRoll.create(d6),
                modifier = calculateModifier(context.attacker, context.defender, d6)
            )
        }
    }

    override val ChooseReRollSource: AbstractChooseRerollSource = object : AbstractChooseRerollSource() {
        override fun getRerollData(state: Game, rules: Rules): RerollData {
            val context: DauntlessRollContext = state.getContext()
            // The non-null assertion depends on RollDie having stored a roll before this runs.
            return RerollData(
                player = context.attacker,
                roll = context.roll!!,
                isSuccess = context.isSuccess
            )
        }
    }

    override val ReRollDie: AbstractReRollDie = object : AbstractReRollDie() {
        override fun updateContext(
            state: Game,
            rules: Rules,
            d6: D6Result
        ): ProcedureContext {
            val context: DauntlessRollContext = state.getContext()
            // copyReroll takes the reroll source and the new die. The modifier is recomputed from
            // the new die, not kept from the first roll.
            return context.copy(
                roll = context.roll!!.copyReroll(state.rerollContext.source, d6),
                modifier = calculateModifier(context.attacker, context.defender, d6)
            )
        }
    }

    /**
     * Returns a modifier only when the defender is stronger and the die beats the strength gap;
     * otherwise it returns null.
     */
    fun calculateModifier(
        attacker: Player,
        defender: Player,
        d6: D6Result
    ): StatModifier? {
        // Only modifiers whose expiresAt is PERMANENT are added to base strength; modifiers with
        // any other duration are left out of both totals.
        val defenderStrength = defender.strengthModifiers
            .filter { it.expiresAt == Duration.PERMANENT }
            .sumOf { it.modifier } + defender.baseStrength
        val attackerStrength = attacker.strengthModifiers
            .filter { it.expiresAt == Duration.PERMANENT }
            .sumOf { it.modifier } + attacker.baseStrength

        // Also true when strengths are equal, so a tie never yields a modifier.
        val isDefenderWeaker = attackerStrength >= defenderStrength
        if (isDefenderWeaker) return null

        val diff = (defenderStrength - attackerStrength)
        // For example, attacker 3 and defender 5 give diff 2: a roll of 3 to 6 returns
        // DauntlessStrengthModifier(2), while 1 or 2 returns null.
        return if (d6.value > diff) {
            DauntlessStrengthModifier(diff)
        } else {
            null
        }
    }
}
