/*
 * Converts between the live Team and a form kotlinx.serialization can write. serialize flattens
 * each Player into a SerializedPlayer that lists only the skills its position lacks. deserialize
 * reverses this: it builds a new Team and its Players, then creates the skill objects again
 * through the given rules' skill settings, so one stored team can be loaded under different rules.
 * The coach is not stored and is passed in on load. Infamous coaching staff and biased referees
 * are copied both ways but are @Transient, so they come back empty after a read.
 */
package com.pelvevan.engine.serialization

import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.PlayerId
import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.model.PlayerState
import com.pelvevan.engine.model.PositionId
import com.pelvevan.engine.model.SkillId
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.model.inducements.InfamousCoachingStaff
import com.pelvevan.engine.model.inducements.biasedreferee.BiasedReferee
import com.pelvevan.engine.model.inducements.card.SpecialPlayCard
import com.pelvevan.engine.model.inducements.wizard.Wizard
import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.model.locations.Location
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.roster.Roster
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A player as stored in a team: its position, the skills it gained and where it stands.
 */
@Serializable
data class SerializedPlayer(
    val id: PlayerId,
    val name: String,
    val number: PlayerNo,
    val position: PositionId,
    val extraSkills: List<SkillId> = emptyList(),
    val location: Location = Dogout,
    val state: PlayerState = PlayerDogoutState.RESERVE,
)

/**
 * A team in a form that can be written to files and messages; the coach is kept apart.
 */
@Serializable
data class SerializedTeam(
    val id: TeamId,
    val name: String,
    val roster: Roster,
    val rerolls: Int = 0,
    val treasury: Int = 0,
    val teamCaptain: PlayerId? = null,
    val dedicatedFans: Int = 1,
    val players: List<SerializedPlayer> = emptyList(),
    val wizards: List<Wizard> = emptyList(),
    val specialPlayCards: List<SpecialPlayCard> = emptyList(),
    /** Hired for one game, so not written to the team's file. */
    @Transient val infamousCoachingStaff: List<InfamousCoachingStaff> = emptyList(),
    @Transient val biasedReferees: List<BiasedReferee> = emptyList(),
) {
    companion object {
        /**
         * Skill ids are compared for exact equality: a position with block plus a player holding
         * block and dodge stores only dodge. toList copies each inducement list, so later changes
         * to the team do not reach the result.
         */
        fun serialize(team: Team): SerializedTeam = SerializedTeam(
            id = team.id,
            name = team.name,
            roster = team.roster,
            rerolls = team.rerolls,
            treasury = team.treasury,
            teamCaptain = team.teamCaptain,
            dedicatedFans = team.dedicatedFans,
            players = team.players.map { player ->
                SerializedPlayer(
                    id = player.id,
                    name = player.name,
                    number = player.number,
                    position = player.position.id,
                    extraSkills = player.skills.map { it.skillId }.filter { it !in player.position.skills },
                    location = player.location,
                    state = player.state,
                )
            },
            wizards = team.wizards.toList(),
            specialPlayCards = team.specialPlayCards.toList(),
            infamousCoachingStaff = team.infamousCoachingStaff.toList(),
            biasedReferees = team.biasedReferees.toList(),
        )

        /**
         * Builds the team for a game under [rules]; skills come from the rules' skill settings.
         */
        fun deserialize(rules: Rules, team: SerializedTeam, coach: Coach): Team {
            // The Team is created first because each Player needs it as owner. A player joins
            // result.players only after its location, state and skills are set.
            val result = Team(team.id, team.name, team.roster, coach, team.rerolls, team.treasury, team.teamCaptain, team.dedicatedFans)
            team.players.forEach { data ->
                val player = Player(result, data.id, data.name, data.number, team.roster.getPosition(data.position))
                player.location = data.location
                player.state = data.state
                (player.position.skills + data.extraSkills).forEach { player.skills.add(rules.skillSettings.createSkill(player, it)) }
                result.players.add(player)
            }
            // Lists are appended as they are. After reading from a file, the two @Transient lists
            // hold their empty defaults, so nothing is added for them.
            result.wizards.addAll(team.wizards)
            result.specialPlayCards.addAll(team.specialPlayCards)
            result.infamousCoachingStaff.addAll(team.infamousCoachingStaff)
            result.biasedReferees.addAll(team.biasedReferees)
            return result
        }
    }
}
