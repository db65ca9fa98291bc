package com.pelvevan.ui.menu.components

import com.pelvevan.engine.model.PlayerId
import com.pelvevan.engine.model.PlayerKeyword
import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.model.PositionId
import com.pelvevan.engine.model.RosterId
import com.pelvevan.engine.model.SkillId
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.rules.common.roster.Position
import com.pelvevan.engine.rules.common.roster.Roster
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.serialization.AlmerexMetaData
import com.pelvevan.engine.serialization.AlmerexTeamFile
import com.pelvevan.engine.serialization.FILE_FORMAT_VERSION
import com.pelvevan.engine.serialization.SerializedPlayer
import com.pelvevan.engine.serialization.SerializedTeam
import com.pelvevan.fumbbl.web.api.Roster as FumbblRoster
import com.pelvevan.fumbbl.web.api.Team as FumbblTeam
import com.pelvevan.tourplay.api.RosterDetail

/**
 * The engine's id of a skill as the web sites name it ("Block", "Loner (4+)"). A skill the rules
 * do not know gives null: the team is imported without it, so that it can still be played.
 */
internal fun importedSkillId(name: String): SkillId? {
    val type = SkillType.entries.firstOrNull { it.description.equals(name.substringBefore('(').trim(), ignoreCase = true) } ?: return null
    val target = Regex("""\((\d+)\+\)""").find(name)?.groupValues?.get(1)?.toInt()
    return if (target != null) type.idTarget(target) else type.id()
}

private fun importedSkills(names: List<String>): List<SkillId> = names.mapNotNull(::importedSkillId)

/** The race and role keywords that a position's title and its team's race name. */
private fun importedKeywords(vararg names: String): List<PlayerKeyword> =
    PlayerKeyword.entries.filter { keyword -> names.any { it.contains(keyword.description, ignoreCase = true) } }

/** Neither site's roster, as the clients read it, gives what a reroll costs. */
private const val IMPORTED_REROLL_COST = 50000

private fun teamFile(team: SerializedTeam) = AlmerexTeamFile(AlmerexMetaData(FILE_FORMAT_VERSION), team, team.roster)

/**
 * A FUMBBL team and its roster as a team file: each roster position with its stats and skills,
 * each player with the skills it gained beyond its position's.
 */
fun FumbblTeam.toAlmerexTeamFile(roster: FumbblRoster): AlmerexTeamFile {
    val engineRoster = Roster(
        id = RosterId("fumbbl-${roster.id}"),
        name = roster.name,
        rerollCost = IMPORTED_REROLL_COST,
        positions = roster.positions.map {
            Position(
                PositionId(it.id), it.title, it.quantity, it.cost, it.stats.MA, it.stats.ST, it.stats.AG, it.stats.PA, it.stats.AV,
                importedSkills(it.skills), importedKeywords(it.title, roster.name),
            )
        },
    )
    val serialized = SerializedTeam(
        id = TeamId("fumbbl-$id"),
        name = name,
        roster = engineRoster,
        players = players.map { player ->
            val positionSkills = engineRoster.getPosition(PositionId(player.positionId)).skills
            SerializedPlayer(
                PlayerId("fumbbl-${player.id}"), player.name, PlayerNo(player.number), PositionId(player.positionId),
                importedSkills(player.skills).filter { it !in positionSkills },
            )
        },
    )
    return teamFile(serialized)
}

/**
 * A TourPlay roster as a team file: the positions are those its players are hired in, each player
 * keeps the skills it gained.
 */
fun RosterDetail.toAlmerexTeamFile(): AlmerexTeamFile {
    val positions = lineUps.map { it.lineUpMaster }.distinctBy { it.id }.map {
        Position(
            PositionId("${it.id}"), it.position, it.quantity, it.cost, it.ma, it.st, it.ag, it.pa, it.av,
            importedSkills(it.skills.map { skill -> skill.skillMaster.name }), importedKeywords(it.position, roster.teamRace),
        )
    }
    val serialized = SerializedTeam(
        id = TeamId("tourplay-${roster.id}"),
        name = roster.teamName,
        roster = Roster(RosterId("tourplay-${roster.id}"), roster.teamRace, rerollCost = IMPORTED_REROLL_COST, positions = positions),
        players = lineUps.map { lineUp ->
            SerializedPlayer(
                PlayerId("tourplay-${lineUp.id}"), lineUp.name, PlayerNo(lineUp.number), PositionId("${lineUp.lineUpMasterId}"),
                importedSkills(lineUp.skills.map { it.skillMaster.name }),
            )
        },
    )
    return teamFile(serialized)
}
