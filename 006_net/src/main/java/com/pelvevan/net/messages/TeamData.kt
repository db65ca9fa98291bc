/*
 * Serializable record carrying a team's coach, name, roster text and integer value.
 */
package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

@Serializable
data class TeamData(
    val coach: String,
    val teamName: String,
    val teamRoster: String,
    val teamValue: Int,
)
