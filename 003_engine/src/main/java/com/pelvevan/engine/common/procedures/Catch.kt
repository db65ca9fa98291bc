package com.pelvevan.engine.common.procedures

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallCarried
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.common.context.CatchContext
import com.pelvevan.engine.common.procedures.dicerolls.D6WithPlayerRerollProcedure
import com.pelvevan.engine.common.procedures.dicerolls.RerollData
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.model.modifiers.DiceModifier
import com.pelvevan.engine.model.modifiers.SimpleDiceModifier
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
import com.pelvevan.engine.rules.common.testAgainstAgility

/**
 * Catching the current ball (in the catcher's square): an Agility test with -1 for each opponent
 * marking the catcher. A caught ball is carried; a dropped one starts bouncing.
 */
object Catch : D6WithPlayerRerollProcedure() {
    override val rollType: DiceRollType = DiceRollType.CATCH
    override val initialNode: Node get() = RollDie

    fun markedModifiers(state: Game, player: Player): List<DiceModifier> {
        val square = player.coordinates
        val markers = state.otherTeam(player.team).players.count {
            it.isStanding && it.hasTackleZones && (it.location as? PitchCoordinate)?.isAdjacent(square) == true
        }
        return List(markers) { SimpleDiceModifier(-1, "Marked") }
    }

    private fun catches(state: Game, d6: D6Result): Boolean {
        val catcher = state.getContext<CatchContext>().catcher
        return catcher.isStanding && catcher.hasTackleZones && testAgainstAgility(catcher, d6, markedModifiers(state, catcher))
    }

    override fun onEnterRollProcedure(state: Game, rules: Rules): Command? = null

    override fun onExitRollProcedure(state: Game, rules: Rules): Command {
        val context = state.getContext<CatchContext>()
        val ball = state.currentBall!!
        return if (context.isSuccess) SetBallCarried(ball, context.catcher) else SetBallState.bouncing(ball)
    }

    override fun isValid(state: Game, rules: Rules) {
        state.assertContext<CatchContext>()
        Bounce.isValid(state, rules)
    }

    override fun getActionOwner(state: Game): Player = state.getContext<CatchContext>().catcher

    override val RollDie: AbstractRollDie = object : AbstractRollDie() {
        override fun updateContext(state: Game, rules: Rules, result: D6Result): ProcedureContext =
            state.getContext<CatchContext>().copy(roll = D6DieRoll.create(result), isSuccess = catches(state, result))
    }

    override val ChooseReRollSource: AbstractChooseRerollSource = object : AbstractChooseRerollSource() {
        override fun getRerollData(state: Game, rules: Rules): RerollData {
            val context = state.getContext<CatchContext>()
            return RerollData(context.catcher, context.roll!!, context.isSuccess)
        }
    }

    override val ReRollDie: AbstractReRollDie = object : AbstractReRollDie() {
        override fun updateContext(state: Game, rules: Rules, result: D6Result): ProcedureContext {
            val context = state.getContext<CatchContext>()
            return context.copy(roll = context.roll!!.copyReroll(state.rerollContext.source, result), isSuccess = catches(state, result))
        }
    }
}
