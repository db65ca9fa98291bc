package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

/**
 * A roster with its positions, as the web API returns it by roster id.
 */
@Serializable
data class FumbblRoster(
    val id: Int,
    val name: String,
    val rerollCost: Int,
    val maxReRolls: Int,
    val stats: RosterStats? = null,
    val positions: List<FumbbleRosterPosition>,
)
