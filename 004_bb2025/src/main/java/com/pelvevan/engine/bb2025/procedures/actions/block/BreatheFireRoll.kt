/*
 * Performs the single D6 roll for Breathe Fire on top of the shared D6WithPlayerRerollProcedure
 * flow; only the context updates are specialised here. RollDie stores the die as breatheRoll on
 * the BreatheFireContext. ChooseReRollSource offers that stored roll to the attacker. ReRollDie
 * replaces it with a rerolled copy tagged with the reroll source. Every step reads
 * BreatheFireContext, so isValid asserts that it exists, and the attacker taken from it is the
 * action owner. No extra commands are issued when the roll starts or ends.
 */
package com.pelvevan.engine.bb2025.procedures.actions.block

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.bb2025.context.BreatheFireContext
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.common.procedures.dicerolls.D6WithPlayerRerollProcedure
import com.pelvevan.engine.common.procedures.dicerolls.RerollData
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.context.assertContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.D6DieRoll

object BreatheFireRoll : D6WithPlayerRerollProcedure() {
    override val rollType: DiceRollType = DiceRollType.BREATHE_FIRE
    override val initialNode: Node get() = RollDie

    override fun onEnterRollProcedure(state: Game, rules: Rules): Command? {
        return null
    }

    override fun onExitRollProcedure(state: Game, rules: Rules): Command? {
        return null
    }

    override fun isValid(state: Game, rules: Rules) {
        state.assertContext<BreatheFireContext>()
    }

    override fun getActionOwner(state: Game): Player {
        val context = state.getContext<BreatheFireContext>()
        return context.attacker
    }

    override val RollDie: AbstractRollDie = object : AbstractRollDie() {
        override fun updateContext(
            state: Game,
            rules: Rules,
            d6: D6Result
        ): ProcedureContext {
            val breatheFireContext = state.getContext<BreatheFireContext>()
            return breatheFireContext.copy(
                breatheRoll = D6DieRoll.create(d6),
            )
        }
    }

    override val ChooseReRollSource: AbstractChooseRerollSource = object : AbstractChooseRerollSource() {
        override fun getRerollData(state: Game, rules: Rules): RerollData {
            val breatheFireContext = state.getContext<BreatheFireContext>()
            // The non-null assertion relies on RollDie having already set breatheRoll. Reaching
            // this step without a stored roll throws a NullPointerException.
            return RerollData(breatheFireContext.attacker, breatheFireContext.breatheRoll!!, null)
        }
    }

    override val ReRollDie: AbstractReRollDie = object : D6WithPlayerRerollProcedure.AbstractReRollDie() {
        override fun updateContext(
            state: Game,
            rules: Rules,
            d6: D6Result
        ): ProcedureContext {
            val breatheFireContext = state.getContext<BreatheFireContext>()
            return breatheFireContext.copy(
                breatheRoll = breatheFireContext.breatheRoll!!.copyReroll(
                    state.rerollContext.source, d6
                )
            )
        }
    }
}
