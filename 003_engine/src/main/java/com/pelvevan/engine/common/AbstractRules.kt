package com.pelvevan.engine.common

import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.common.procedures.FullGame
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Direction
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.rules.common.MissingPlayersOnLoS
import com.pelvevan.engine.rules.common.OwnHalf
import com.pelvevan.engine.rules.common.SetupRule
import com.pelvevan.engine.rules.common.TeamCaptainNotOnPitch
import com.pelvevan.engine.rules.common.TooManyPlayersInWideZone
import com.pelvevan.engine.rules.common.WrongAmountOfPlayersOnPitch
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.DieRoll
import com.pelvevan.engine.rules.common.skills.RerollSource
import com.pelvevan.engine.rules.common.skills.TeamReroll
import com.pelvevan.engine.utils.InvalidGameStateException
import kotlinx.serialization.Serializable

/**
 * Rule decisions shared by the rule sets.
 */
@Serializable
abstract class AbstractRules : Rules {

    /**
     * The procedure a game is played through.
     */
    open val rootProcedure: Procedure get() = FullGame

    /**
     * A procedure that follows the use of a team reroll by [team] (e.g. a roll to keep it), or
     * `null`.
     */
    open fun getTeamRerollProcedure(state: Game, team: Team): Procedure? = null

    /** Players a team may set up on the pitch. */
    open val maxPlayersOnPitch: Int get() = 11

    /** Rows along each side line that form a wide zone. */
    open val wideZoneWidth: Int get() = 4

    open val maxPlayersInWideZone: Int get() = 2

    open val minPlayersOnLineOfScrimmage: Int get() = 3

    /**
     * The setup rules the placement of [team] breaks: players in the other half, too many or too
     * few players, too many in a wide zone, too few on the line of scrimmage, the captain left out.
     */
    open fun validateSetup(team: Team): List<SetupRule> = buildList {
        val onPitch = team.players.filter { it.location.isOnPitch(this@AbstractRules) }
        val available = team.players.count { it.location.isOnPitch(this@AbstractRules) || it.state == PlayerDogoutState.RESERVE }
        val lineX = if (team.isHomeTeam) fieldWidth / 2 - 1 else fieldWidth / 2
        val ownHalf = { p: Player -> if (team.isHomeTeam) p.coordinates.x <= lineX else p.coordinates.x >= lineX }
        onPitch.filterNot(ownHalf).takeIf { it.isNotEmpty() }?.let { add(OwnHalf(it)) }
        if (onPitch.size > maxPlayersOnPitch || (onPitch.size < maxPlayersOnPitch && onPitch.size < available)) {
            add(WrongAmountOfPlayersOnPitch(available, onPitch.size))
        }
        val top = onPitch.count { it.coordinates.y < wideZoneWidth }
        val bottom = onPitch.count { it.coordinates.y >= fieldHeight - wideZoneWidth }
        if (top > maxPlayersInWideZone) add(TooManyPlayersInWideZone(true, top, maxPlayersInWideZone))
        if (bottom > maxPlayersInWideZone) add(TooManyPlayersInWideZone(false, bottom, maxPlayersInWideZone))
        val required = minOf(minPlayersOnLineOfScrimmage, onPitch.size)
        val onLine = onPitch.count { it.coordinates.x == lineX && it.coordinates.y in wideZoneWidth until fieldHeight - wideZoneWidth }
        if (onLine < required) add(MissingPlayersOnLoS(onLine, required))
        val captain = team.getTeamCaptain()
        if (captain != null && captain.state == PlayerDogoutState.RESERVE && captain !in onPitch) add(TeamCaptainNotOnPitch(listOf(captain.id)))
    }

    override fun isRerollAllowed(roll: List<DieRoll<*>>): Boolean = roll.isNotEmpty() && roll.none { it.isRerolled }

    override fun throwIn(direction: Direction, d3: D3Result): Direction {
        val index = COMPASS.indexOf(direction)
        if (index < 0) throw InvalidGameStateException("Not a single step direction: $direction")
        val turn = d3.value - 2
        return COMPASS[(index + turn + COMPASS.size) % COMPASS.size]
    }

    override fun getAvailableRerollSources(state: Game, player: Player, rollType: DiceRollType): List<RerollSource> =
        (player.skills.filter { !it.used }.filterIsInstance<RerollSource>() + TeamReroll(player.team))
            .filter { it.canReroll(state, player, rollType) }

    companion object {
        /** The eight single step directions, clockwise. */
        val COMPASS = listOf(
            Direction.UP_LEFT, Direction.UP, Direction.UP_RIGHT, Direction.RIGHT,
            Direction.DOWN_RIGHT, Direction.DOWN, Direction.DOWN_LEFT, Direction.LEFT,
        )
    }
}
