/*
 * Serializable team entry holding id, colour, race, full and short names for
 * kotlinx.serialization.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class InscriptionRoster(
    val id: Int,
    val teamColor: String,
    val teamName: String,
    val teamRace: String,
    val shortTeamName: String
)
