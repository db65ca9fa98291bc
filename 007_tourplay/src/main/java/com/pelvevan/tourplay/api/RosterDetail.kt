package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

/**
 * A team roster as the tournament web API returns it by roster id: the team and its players.
 */
@Serializable
data class RosterDetail(
    val roster: Roster,
    val lineUps: List<LineUp>,
)
