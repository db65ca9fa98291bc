package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

// TODO What does gender mean here. Does it have something to do with being a wizard?
@Serializable
data class FumbbleRosterPosition(
    val id: String,
    val type: String,
    val gender: String?,
    val title: String,
    val quantity: Int,
    val iconLetter: String,
    val cost: Int,
    val stats: RosterPositionStats,
    val portrait: String,
    val icon: String,
    val skills: List<String>,
    val normalSkills: List<String>,
    val doubleSkills: List<String>
)
