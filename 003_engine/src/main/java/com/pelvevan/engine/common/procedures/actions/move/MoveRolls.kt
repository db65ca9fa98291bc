package com.pelvevan.engine.common.procedures.actions.move

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.common.procedures.dicerolls.D6WithPlayerRerollProcedure
import com.pelvevan.engine.common.procedures.dicerolls.RerollData
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.DodgeRollContext
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.context.RushContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.model.modifiers.SimpleDiceModifier
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
import com.pelvevan.engine.rules.common.testAgainstAgility

/**
 * A Dodge: an Agility test with -1 for each opponent marking the square dodged into.
 */
object DodgeRoll : D6WithPlayerRerollProcedure() {
    override val rollType: DiceRollType = DiceRollType.DODGE
    override val initialNode: Node get() = RollDie

    private fun dodges(state: Game, d6: D6Result): Boolean {
        val context = state.getContext<DodgeRollContext>()
        val markers = state.otherTeam(context.player.team).players.count {
            it.isStanding && it.hasTackleZones && (it.location as? PitchCoordinate)?.isAdjacent(context.to) == true
        }
        return testAgainstAgility(context.player, d6, List(markers) { SimpleDiceModifier(-1, "Marked") })
    }

    override fun onEnterRollProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitRollProcedure(state: Game, rules: Rules): Command? = null
    override fun isValid(state: Game, rules: Rules) = state.assertContext<DodgeRollContext>()
    override fun getActionOwner(state: Game): Player = state.getContext<DodgeRollContext>().player

    override val RollDie: AbstractRollDie = object : AbstractRollDie() {
        override fun updateContext(state: Game, rules: Rules, result: D6Result): ProcedureContext =
            state.getContext<DodgeRollContext>().copy(roll = D6DieRoll.create(result), isSuccess = dodges(state, result))
    }

    override val ChooseReRollSource: AbstractChooseRerollSource = object : AbstractChooseRerollSource() {
        override fun getRerollData(state: Game, rules: Rules): RerollData =
            state.getContext<DodgeRollContext>().let { RerollData(it.player, it.roll!!, it.isSuccess) }
    }

    override val ReRollDie: AbstractReRollDie = object : AbstractReRollDie() {
        override fun updateContext(state: Game, rules: Rules, result: D6Result): ProcedureContext {
            val context = state.getContext<DodgeRollContext>()
            return context.copy(roll = context.roll!!.copyReroll(state.rerollContext.source, result), isSuccess = dodges(state, result))
        }
    }
}

/**
 * A Rush: a D6 of 2+.
 */
object RushRoll : D6WithPlayerRerollProcedure() {
    override val rollType: DiceRollType = DiceRollType.GO_FOR_IT
    override val initialNode: Node get() = RollDie

    override fun onEnterRollProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitRollProcedure(state: Game, rules: Rules): Command? = null
    override fun isValid(state: Game, rules: Rules) = state.assertContext<RushContext>()
    override fun getActionOwner(state: Game): Player = state.getContext<RushContext>().player

    override val RollDie: AbstractRollDie = object : AbstractRollDie() {
        override fun updateContext(state: Game, rules: Rules, result: D6Result): ProcedureContext =
            state.getContext<RushContext>().copy(roll = D6DieRoll.create(result), isSuccess = result.value >= 2)
    }

    override val ChooseReRollSource: AbstractChooseRerollSource = object : AbstractChooseRerollSource() {
        override fun getRerollData(state: Game, rules: Rules): RerollData =
            state.getContext<RushContext>().let { RerollData(it.player, it.roll!!, it.isSuccess) }
    }

    override val ReRollDie: AbstractReRollDie = object : AbstractReRollDie() {
        override fun updateContext(state: Game, rules: Rules, result: D6Result): ProcedureContext {
            val context = state.getContext<RushContext>()
            return context.copy(roll = context.roll!!.copyReroll(state.rerollContext.source, result), isSuccess = result.value >= 2)
        }
    }
}
