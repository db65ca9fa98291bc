package com.pelvevan.fumbbl.net.model

import com.pelvevan.fumbbl.net.model.change.TeamId
import kotlinx.serialization.Serializable

/**
 * One entry of a [GameList]: a game and the two teams in it.
 */
@Serializable
data class GameData(
    val gameId: Long,
    val started: String? = null,
    val teamHomeId: TeamId,
    val teamHomeName: String,
    val teamHomeCoach: String,
    val teamAwayId: TeamId,
    val teamAwayName: String,
    val teamAwayCoach: String,
)
