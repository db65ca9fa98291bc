package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

/**
 * A player of a team roster: its position ([lineUpMaster]) and the skills it gained.
 */
@Serializable
data class LineUp(
    val id: Int,
    val name: String,
    val number: Int,
    val lineUpMasterId: Int,
    val lineUpMaster: LineUpMaster,
    val skills: List<LineUpSkill> = emptyList(),
)
