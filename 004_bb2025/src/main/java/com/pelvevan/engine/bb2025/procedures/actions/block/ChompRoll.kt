/*
 * Rolls one D6 for Chomp, with the attacker's reroll options, and keeps the outcome in
 * ChompContext. RollDie writes the first result and its success flag into that context.
 * ChooseReRollSource builds RerollData from the stored roll, and ReRollDie replaces the roll with
 * a reroll copy tagged with the reroll source. A ChompContext must exist, as isValid checks, and
 * the attacker stored in it owns the roll.
 */
package com.pelvevan.engine.bb2025.procedures.actions.block

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.bb2025.context.ChompContext
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.common.procedures.dicerolls.D6WithPlayerRerollProcedure
import com.pelvevan.engine.common.procedures.dicerolls.RerollData
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * Procedure for rolling the Chomp roll, including any rerolls of it.
 */
object ChompRoll : D6WithPlayerRerollProcedure() {

    override val rollType: DiceRollType = DiceRollType.CHOMP

    override val initialNode: Node
        get() = RollDie

    override val RollDie: AbstractRollDie = object : AbstractRollDie() {
        override fun updateContext(state: Game, rules: Rules, d6: D6Result): ProcedureContext {
            val context: ChompContext = state.getContext()
            return context.copy(
                chompRoll = D6DieRoll.create(d6),
                isSuccess = isSuccess(d6)
            )
        }
    }

    override val ChooseReRollSource: AbstractChooseRerollSource = object : AbstractChooseRerollSource() {
        // Relies on RollDie having stored chompRoll first; the !! throws if no roll is present.
        override fun getRerollData(state: Game, rules: Rules): RerollData {
            val context: ChompContext = state.getContext()
            return RerollData(
                context.attacker,
                context.chompRoll!!,
                context.isSuccess
            )
        }
    }

    override val ReRollDie: AbstractReRollDie = object : AbstractReRollDie() {
        override fun updateContext(state: Game, rules: Rules, d6: D6Result): ProcedureContext {
            val context: ChompContext = state.getContext()
            val chompRoll = context.chompRoll!!
            // Success is recomputed from the new die alone, so a 2 rerolled into a 4 turns
            // isSuccess from false to true.
            return context.copy(
                chompRoll = chompRoll.copyReroll(state.rerollContext.source, d6),
                isSuccess = isSuccess(d6)
            )
        }
    }

    override fun isValid(state: Game, rules: Rules) {
        if (state.contexts.getContext(ChompContext::class) == null) {
            throw InvalidGameStateException("Missing context of type: ${ChompContext::class.simpleName}")
        }
    }

    /**
     * The roll belongs to the attacker held in ChompContext, not to a player read from any other
     * context.
     */
    override fun getActionOwner(state: Game): Player {
        val chompContext: ChompContext = state.getContext()
        return chompContext.attacker
    }

    /**
     * No commands are needed around the roll, because all of its state lives in ChompContext,
     * which ChompAction adds and removes.
     */
    override fun onEnterRollProcedure(
        state: Game,
        rules: Rules
    ): Command? {
        return null
    }

    override fun onExitRollProcedure(
        state: Game,
        rules: Rules
    ): Command? {
        return null
    }

    private fun isSuccess(d6: D6Result): Boolean {
        // With a threshold of 3, results of 1 and 2 fail and results of 3 to 6 succeed.
        return d6.value >= 3
    }
}
