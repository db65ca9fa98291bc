/*
 * Runs one d6 roll for the player in the TeamCaptainRollContext, which succeeds on a 6 or more,
 * with a player reroll offered by the base procedure. Control starts at RollDie, which writes the
 * roll and its success flag into the context. ChooseReRollSource reads them back as RerollData,
 * and ReRollDie replaces the roll with a reroll record. Every node and the action owner read that
 * same context, so it must exist before the procedure starts, which isValid enforces.
 */
package com.pelvevan.engine.bb2025.procedures.rerolls

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.bb2025.context.TeamCaptainRollContext
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.common.procedures.dicerolls.D6WithPlayerRerollProcedure
import com.pelvevan.engine.common.procedures.dicerolls.RerollData
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * A d6 Team Captain roll.
 */
object TeamCaptainRoll : D6WithPlayerRerollProcedure() {

    override val rollType: DiceRollType = DiceRollType.TEAM_CAPTAIN

    /**
     * First node: stores a fresh D6DieRoll and its success flag, replacing whatever roll the
     * context held.
     */
    override val RollDie: AbstractRollDie = object : AbstractRollDie(this) {
        override fun updateContext(state: Game, rules: Rules, d6: D6Result): ProcedureContext {
            val teamCaptainContext = state.getContext<TeamCaptainRollContext>()
            return teamCaptainContext.copy(
                roll = D6DieRoll.create(d6),
                isSuccess = isSuccess(d6)
            )
        }
    }

    override val ChooseReRollSource: AbstractChooseRerollSource = object : AbstractChooseRerollSource(this) {
        override fun getRerollData(state: Game, rules: Rules): RerollData {
            val teamCaptainContext = state.getContext<TeamCaptainRollContext>()
            // The !! relies on RollDie, the initial node, having already set roll; it throws if it
            // has not.
            return RerollData(teamCaptainContext.player, teamCaptainContext.roll!!, teamCaptainContext.isSuccess)
        }
    }

    override val ReRollDie: AbstractReRollDie = object : AbstractReRollDie(this) {
        override fun updateContext(state: Game, rules: Rules, d6: D6Result): ProcedureContext {
            val teamCaptainContext = state.getContext<TeamCaptainRollContext>()
            // copyReroll keeps the earlier roll and records the reroll source, while success comes
            // only from the new die, so a 3 rerolled into a 6 becomes a success.
            return teamCaptainContext.copy(
                roll = teamCaptainContext.roll!!.copyReroll(state.rerollContext.source, d6),
                isSuccess = isSuccess(d6)
            )
        }
    }

    override val initialNode: Node
        get() = RollDie

    override fun onEnterRollProcedure(state: Game, rules: Rules): Command? {
        return null
    }

    override fun onExitRollProcedure(state: Game, rules: Rules): Command? {
        return null
    }

    override fun isValid(state: Game, rules: Rules) {
        // Uses the nullable lookup so that a missing context raises this named exception.
        if (state.contexts.getContext(TeamCaptainRollContext::class) == null) {
            throw InvalidGameStateException("Missing context of type: ${TeamCaptainRollContext::class.simpleName}")
        }
    }

    override fun getActionOwner(state: Game): Player {
        val context = state.getContext<TeamCaptainRollContext>()
        return context.player
    }

    // The D6 roll was a success on a 6+ on a D6
    private fun isSuccess(roll: D6Result): Boolean {
        // With a fixed target, a 5 fails and a 6 succeeds.
        val target = 6
        return roll.value >= target
    }
}
