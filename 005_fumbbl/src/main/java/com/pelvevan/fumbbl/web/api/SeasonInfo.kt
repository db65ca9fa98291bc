/*
 * Serializable holder for the current season number, the games played in it, and a SeasonRecord.
 */
package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

@Serializable
data class SeasonInfo(
    val currentSeason: Int,
    val gamesPlayedInCurrentSeason: Int,
    val record: SeasonRecord
)
