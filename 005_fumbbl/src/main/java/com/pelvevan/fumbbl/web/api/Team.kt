package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

/**
 * A team as the web API returns it by team id.
 */
@Serializable
data class Team(
    val id: Int,
    val name: String,
    val coach: Coach,
    val roster: Roster,
    val record: Record,
    val seasonInfo: SeasonInfo? = null,
    val tournament: Tournament? = null,
    val options: Options? = null,
    val skillLimits: SkillLimits? = null,
    val specialRules: List<SpecialRule> = emptyList(),
    val players: List<Player> = emptyList(),
)
