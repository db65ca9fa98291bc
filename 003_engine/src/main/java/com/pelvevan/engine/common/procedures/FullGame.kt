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
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.common.clearPitchCommands
import com.pelvevan.engine.rules.Rules

/**
 * A game of two halves: the pre-game, then drives. Each drive starts with a kick-off (the away team
 * kicks first, the home team after half-time, the scoring team after a touchdown); then the teams
 * take turns, the receiving team first, until a touchdown ends the drive or each team has had the
 * rules' turns per half. A game whose players already stand on the pitch when it starts (set up
 * beforehand) goes straight to its first turn.
 */
object FullGame : Procedure() {
    override val initialNode: Node = PlayPreGame

    override fun onEnterProcedure(state: Game, rules: Rules): Command =
        compositeCommandOf(SetHalf(1), SetActiveTeam(state.activeTeam ?: state.homeTeam))

    override fun onExitProcedure(state: Game, rules: Rules): Command = SetActiveTeam(null)

    object PlayPreGame : ParentNode() {
        override fun skipNodeFor(state: Game, rules: Rules): Node? = PlayTurn.takeIf { state.players.any { it.location.isOnPitch(rules) } }
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = PreGame
        override fun onExitNode(state: Game, rules: Rules): Command = compositeCommandOf(SetActiveTeam(state.awayTeam), GotoNode(PlayKickOff))
    }

    object PlayKickOff : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = KickOff
        override fun onExitNode(state: Game, rules: Rules): Command = GotoNode(PlayTurn)
    }

    object PlayTurn : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = TeamTurn

        override fun onExitNode(state: Game, rules: Rules): Command {
            val next = state.inactiveTeam()
            val halfOver = state.homeTeam.turnData.turnNo >= rules.turnsPerHalf && state.awayTeam.turnData.turnNo >= rules.turnsPerHalf
            val scorer = when (state.turnOver) {
                TurnOver.ACTIVE_TEAM_TOUCHDOWN -> state.activeTeam
                TurnOver.INACTIVE_TEAM_TOUCHDOWN -> next
                else -> null
            }
            return when {
                halfOver && state.half >= 2 -> ExitProcedure()
                halfOver -> buildCompositeCommand {
                    add(SetHalf(state.half + 1))
                    add(SetTurnData(state.homeTeam, TurnData()))
                    add(SetTurnData(state.awayTeam, TurnData()))
                    add(clearPitchCommands(state, rules))
                    add(SetActiveTeam(state.homeTeam))
                    add(GotoNode(PlayKickOff))
                }
                scorer != null -> compositeCommandOf(clearPitchCommands(state, rules), SetActiveTeam(scorer), GotoNode(PlayKickOff))
                else -> compositeCommandOf(SetActiveTeam(next), GotoNode(PlayTurn))
            }
        }
    }
}
