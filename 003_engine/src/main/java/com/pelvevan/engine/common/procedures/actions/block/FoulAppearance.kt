/*
 * Defines the context and procedure for the Foul Appearance roll on the shared D6-with-reroll
 * flow: RollDie stores the first D6 and its success in the FoulAppearanceContext,
 * ChooseReRollSource hands that roll to the reroll choice, and ReRollDie replaces it with the
 * rerolled die. The context must already be present; isValid asserts it and every node reads it.
 */
package com.pelvevan.engine.common.procedures.actions.block

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.common.procedures.dicerolls.D6WithPlayerRerollProcedure
import com.pelvevan.engine.common.procedures.dicerolls.RerollData
import com.pelvevan.engine.common.reports.ReportSkillUsed
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.context.assertContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * The roll an attacker makes before blocking a player with Foul Appearance.
 */
data class FoulAppearanceContext(
    val attacker: Player,
    val defender: Player,
    val roll: D6DieRoll? = null,
    val isSuccess: Boolean = false,
) : ProcedureContext

/**
 * Foul Appearance: the attacker must roll 2+ on a D6, or the block does not happen.
 */
object FoulAppearanceRoll : D6WithPlayerRerollProcedure() {
    override val rollType: DiceRollType = DiceRollType.FOUL_APPEARANCE
    /**
     * A getter, not a stored value: RollDie is declared further down, so a backing field set
     * during initialisation would read it before it is assigned.
     */
    override val initialNode: Node get() = RollDie

    /**
     * The report names the defender, whose skill causes the roll, not the attacker who rolls.
     */
    override fun onEnterRollProcedure(state: Game, rules: Rules): Command =
        ReportSkillUsed(state.getContext<FoulAppearanceContext>().defender, SkillType.FOUL_APPEARANCE)

    override fun onExitRollProcedure(state: Game, rules: Rules): Command? = null

    override fun isValid(state: Game, rules: Rules) {
        state.assertContext<FoulAppearanceContext>()
    }

    /**
     * The attacker's coach rolls and decides on rerolls.
     */
    override fun getActionOwner(state: Game): Player = state.getContext<FoulAppearanceContext>().attacker

    /**
     * Success is 2+: a D6 of 1 fails, as 1 > 1 is false.
     */
    override val RollDie: AbstractRollDie = object : AbstractRollDie() {
        override fun updateContext(state: Game, rules: Rules, result: D6Result): ProcedureContext =
            state.getContext<FoulAppearanceContext>().copy(roll = D6DieRoll.create(result), isSuccess = result.value > 1)
    }

    override val ChooseReRollSource: AbstractChooseRerollSource = object : AbstractChooseRerollSource() {
        override fun getRerollData(state: Game, rules: Rules): RerollData {
            val context = state.getContext<FoulAppearanceContext>()
            return RerollData(context.attacker, context.roll!!, context.isSuccess)
        }
    }

    override val ReRollDie: AbstractReRollDie = object : AbstractReRollDie() {
        // The rerolled die keeps the source from the reroll context, and success is judged on the
        // new value alone.
        override fun updateContext(state: Game, rules: Rules, result: D6Result): ProcedureContext {
            val context = state.getContext<FoulAppearanceContext>()
            return context.copy(roll = context.roll!!.copyReroll(state.rerollContext.source, result), isSuccess = result.value > 1)
        }
    }
}
