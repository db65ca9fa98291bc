/*
 * Serializable team record; imageFile defaults to null, so decoding accepts input lacking it.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class Roster(
    val id: Int,
    val teamColor: String,
    val teamName: String,
    val teamRace: String,
    val shortTeamName: String,
    val imageFile: String? = null,
)
