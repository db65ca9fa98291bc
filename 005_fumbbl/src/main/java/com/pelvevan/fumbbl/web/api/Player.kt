package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

/**
 * A player of a [Team]; [positionId] is the id of a [FumbbleRosterPosition] of the team's roster.
 */
@Serializable
data class Player(
    val id: Int,
    val number: Int,
    val name: String,
    val positionId: String,
    val position: String,
    val skills: List<String> = emptyList(),
    val skillStatus: SkillStatus? = null,
)
