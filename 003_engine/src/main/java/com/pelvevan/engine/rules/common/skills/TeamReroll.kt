/*
 * Lets a team use one of its own rerolls through the RerollSource interface. canReroll checks
 * whether a reroll may be used now. useRerollCommand returns one composite command that takes a
 * reroll from the count and marks the turn's reroll as used, so callers should check canReroll
 * before asking for the command.
 */
package com.pelvevan.engine.rules.common.skills

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetTeamRerolls
import com.pelvevan.engine.commands.SetTurnData
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.RerollSourceId
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.rules.DiceRollType

/**
 * A team reroll: one of the team's rerolls, at most one per team turn, only in the team's own turn.
 */
class TeamReroll(val team: Team) : RerollSource {
    override val rerollSourceId: RerollSourceId = RerollSourceId("${team.id.value}-team-reroll")
    override val rerollDescription: String = "Team Re-roll"

    /**
     * All four conditions must hold: the rolling player belongs to this team, this team is active,
     * at least one reroll is left and none has been used this turn; rollType is never read.
     */
    override fun canReroll(state: Game, player: Player, rollType: DiceRollType): Boolean =
        player.team == team && state.activeTeam == team && team.rerolls > 0 && !team.turnData.rerollUsed

    /**
     * Both values are read when the command is built, not when it runs: a team with 3 rerolls gets
     * a command that sets 2.
     */
    override fun useRerollCommand(state: Game): Command = compositeCommandOf(
        SetTeamRerolls(team, team.rerolls - 1),
        SetTurnData(team, team.turnData.copy(rerollUsed = true)),
    )

    /**
     * Equality and hash depend only on the team, so two instances for the same team count as one
     * source.
     */
    override fun equals(other: Any?): Boolean = other is TeamReroll && other.team == team
    override fun hashCode(): Int = team.hashCode()
    override fun toString(): String = "TeamReroll(${team.id.value})"
}
