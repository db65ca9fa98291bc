package com.pelvevan.engine.common.procedures

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetTurnData
import com.pelvevan.engine.commands.buildCompositeCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.commands.SetActiveTeam
import com.pelvevan.engine.common.commands.SetHalf
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.TurnData
import com.pelvevan.engine.rules.Rules

/**
 * A game of two halves: the teams take turns, home team first, until each has had the rules'
 * turns per half in both halves.
 */
object FullGame : Procedure() {
    override val initialNode: Node = PlayTurn

    override fun onEnterProcedure(state: Game, rules: Rules): Command =
        compositeCommandOf(SetHalf(1), SetActiveTeam(state.activeTeam ?: state.homeTeam))

    override fun onExitProcedure(state: Game, rules: Rules): Command = SetActiveTeam(null)

    object PlayTurn : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = TeamTurn

        override fun onExitNode(state: Game, rules: Rules): Command {
            val next = state.inactiveTeam()
            val halfOver = state.homeTeam.turnData.turnNo >= rules.turnsPerHalf && state.awayTeam.turnData.turnNo >= rules.turnsPerHalf
            return when {
                !halfOver -> compositeCommandOf(SetActiveTeam(next), GotoNode(PlayTurn))
                state.half >= 2 -> ExitProcedure()
                else -> buildCompositeCommand {
                    add(SetHalf(state.half + 1))
                    add(SetTurnData(state.homeTeam, TurnData()))
                    add(SetTurnData(state.awayTeam, TurnData()))
                    add(SetActiveTeam(state.homeTeam))
                    add(GotoNode(PlayTurn))
                }
            }
        }
    }
}
