package com.pelvevan.engine.bb2025.procedures.rerolls

import com.pelvevan.engine.bb2025.context.TeamCaptainRollContext
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetTeamRerolls
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.rules.Rules

/**
 * After a team reroll is used while the team's captain stands on the pitch: the Team Captain
 * roll, and on a success the team gets the reroll back.
 */
object TeamCaptainReroll : Procedure() {
    override val initialNode: Node = RollForCaptain

    /** The captain who may keep a team reroll of [team], if standing on the pitch. */
    fun captainFor(team: Team, rules: Rules): Player? =
        team.getTeamCaptain()?.takeIf { it.isStanding && it.location.isOnPitch(rules) }

    override fun onEnterProcedure(state: Game, rules: Rules): Command =
        AddContext(TeamCaptainRollContext(captainFor(state.rerollContext.team, rules)!!))

    override fun onExitProcedure(state: Game, rules: Rules): Command = RemoveContextUsingType(TeamCaptainRollContext::class)

    object RollForCaptain : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = TeamCaptainRoll

        override fun onExitNode(state: Game, rules: Rules): Command {
            val context = state.getContext<TeamCaptainRollContext>()
            val team = context.player.team
            return if (context.isSuccess) {
                compositeCommandOf(SetTeamRerolls(team, team.rerolls + 1), SimpleReport("${context.player.name} keeps the team re-roll"), ExitProcedure())
            } else {
                ExitProcedure()
            }
        }
    }
}
