package com.pelvevan.engine.model

import com.pelvevan.engine.model.inducements.InfamousCoachingStaff
import com.pelvevan.engine.model.inducements.biasedreferee.BiasedReferee
import com.pelvevan.engine.model.inducements.card.SpecialPlayCard
import com.pelvevan.engine.model.inducements.wizard.Wizard
import com.pelvevan.engine.rules.common.actions.PlayerSpecialActionType
import com.pelvevan.engine.rules.common.actions.PlayerStandardActionType
import com.pelvevan.engine.rules.common.roster.Roster

/**
 * A team in a game: its players, rerolls and the inducements it brought.
 */
class Team(
    val id: TeamId,
    val name: String,
    val roster: Roster,
    var coach: Coach,
    var rerolls: Int = 0,
    var treasury: Int = 0,
    var teamCaptain: PlayerId? = null,
    var dedicatedFans: Int = 1,
) {
    /** Set by the Game that holds this team. */
    var isHomeTeam: Boolean = false
    val players: MutableList<Player> = mutableListOf()
    val wizards: MutableList<Wizard> = mutableListOf()
    val specialPlayCards: MutableList<SpecialPlayCard> = mutableListOf()
    val infamousCoachingStaff: MutableList<InfamousCoachingStaff> = mutableListOf()
    val biasedReferees: MutableList<BiasedReferee> = mutableListOf()
    var turnData: TurnData = TurnData()

    /** Touchdowns scored in this game. */
    var score: Int = 0

    /** The fans at this game: the pre-game D3 plus the team's dedicated fans. */
    var fanFactor: Int = 0

    fun getTeamCaptain(): Player? = teamCaptain?.let { id -> players.firstOrNull { it.id == id } }

    override fun toString(): String = "Team(${id.value}, $name)"
}

/**
 * What a team has done in its current turn.
 *
 * @property turnNo the team's turn number in the half (0 before its first turn).
 * @property usedActions how often each action type was taken this turn.
 * @property availableSpecialActions how many more times each special action may be taken.
 * @property rerollUsed `true` once a team reroll was used this turn.
 */
data class TurnData(
    val turnNo: Int = 0,
    val usedActions: Map<PlayerStandardActionType, Int> = emptyMap(),
    val availableSpecialActions: Map<PlayerSpecialActionType, Int> = emptyMap(),
    val rerollUsed: Boolean = false,
)
