/*
 * Rolls a D3 for the direction of a punt, with a possible reroll by the punter, and keeps both the
 * roll and the resulting target square in PuntContext. Control starts at rollDie, which combines
 * the context's selectedDirection with the die through rules.throwIn. If a reroll is taken,
 * chooseReRollSource reports the stored roll and reRollDie replaces it. PuntContext must exist,
 * and selectedDirection must be set before either die node runs.
 */
package com.pelvevan.engine.bb2025.skills

import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.common.context.PuntContext
import com.pelvevan.engine.common.procedures.dicerolls.D3WithPlayerRerollProcedure
import com.pelvevan.engine.common.procedures.dicerolls.RerollData
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.D3DieRoll
import com.pelvevan.engine.utils.InvalidGameStateException

object PuntDirectionRoll : D3WithPlayerRerollProcedure() {
    override val rollType: DiceRollType = DiceRollType.PUNT_DIRECTION
    /**
     * Entering and exiting need no extra steps, so both hooks return null.
     */
    override fun onEnterRollProcedure(state: Game, rules: Rules): Nothing? = null
    override fun onExitRollProcedure(state: Game, rules: Rules): Nothing? = null
    override fun isValid(state: Game, rules: Rules) {
        // Checking here fails early with a clear message, instead of failing later inside a
        // getContext call.
        if (state.contexts.getContext(PuntContext::class) == null) {
            throw InvalidGameStateException("Missing context of type: ${PuntContext::class.simpleName}")
        }
    }

    /**
     * The punter owns the roll, so the reroll choice is that player's.
     */
    override fun getActionOwner(state: Game): Player {
        return state.getContext<PuntContext>().punter
    }

    override val chooseReRollSource: AbstractChooseRerollSource =
        object : AbstractChooseRerollSource() {
            override fun getRerollData(state: Game, rules: Rules): RerollData {
                val ctx = state.getContext<PuntContext>()
                // This relies on rollDie having already stored directionRoll, since the non-null
                // assertion throws otherwise.
                return RerollData(ctx.punter, ctx.directionRoll!!, null)
            }
        }

    override val reRollDie: ActionNode = object : AbstractReRollDie() {
        override fun updateContext(state: Game, rules: Rules, d3: D3Result): ProcedureContext {
            val ctx = state.getContext<PuntContext>()
            val direction = ctx.selectedDirection ?: error("No direction selected: $ctx")
            // The roll record and throwToLocation are replaced together, so the target always
            // follows the latest die; copyReroll stores the reroll source and the new die on the
            // existing roll.
            return ctx.copy(
                directionRoll = ctx.directionRoll!!.copyReroll(
                    source = state.rerollContext.source,
                    firstDie = d3
                ),
                throwToLocation = rules.throwIn(direction, d3)
            )
        }
    }

    override val initialNode: Node
        get() = rollDie

    override val rollDie: ActionNode = object : AbstractRollDie() {
        override fun updateContext(state: Game, rules: Rules, d3: D3Result): ProcedureContext {
            val ctx = state.getContext<PuntContext>()
            val direction = ctx.selectedDirection ?: error("No direction selected: $ctx")
            // The first roll builds a fresh D3DieRoll and overwrites any roll already in the
            // context.
            return ctx.copy(
                directionRoll = D3DieRoll.create(d3),
                throwToLocation = rules.throwIn(direction, d3)
            )
        }
    }
}
