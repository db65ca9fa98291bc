package com.pelvevan.engine.common

import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.common.procedures.FullGame
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Direction
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.DieRoll
import com.pelvevan.engine.rules.common.skills.RerollSource
import com.pelvevan.engine.rules.common.skills.Skill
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

    override fun isRerollAllowed(roll: List<DieRoll<*>>): Boolean = roll.isNotEmpty() && roll.none { it.isRerolled }

    override fun throwIn(direction: Direction, d3: D3Result): Direction {
        val index = COMPASS.indexOf(direction)
        if (index < 0) throw InvalidGameStateException("Not a single step direction: $direction")
        val turn = d3.value - 2
        return COMPASS[(index + turn + COMPASS.size) % COMPASS.size]
    }

    override fun getAvailableRerollSources(state: Game, player: Player, rollType: DiceRollType): List<RerollSource> = buildList {
        player.skills
            .filter { it is RerollSource && !it.used && it.type.rerolls == rollType }
            .forEach { add(it as RerollSource) }
        val teamReroll = TeamReroll(player.team)
        if (teamReroll.canReroll(state, player, rollType)) add(teamReroll)
    }.filter { (it as? Skill)?.used != true && it.canReroll(state, player, rollType) }

    companion object {
        /** The eight single step directions, clockwise. */
        val COMPASS = listOf(
            Direction.UP_LEFT, Direction.UP, Direction.UP_RIGHT, Direction.RIGHT,
            Direction.DOWN_RIGHT, Direction.DOWN, Direction.DOWN_LEFT, Direction.LEFT,
        )
    }
}
