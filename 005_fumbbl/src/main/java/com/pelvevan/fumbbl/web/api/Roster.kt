package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

/**
 * A definition of a Roster, as returned by Fumbbl.
 */
@Serializable
data class Roster(
    val id: Int,
    val name: String,
    val positions: List<FumbbleRosterPosition> = emptyList(),
)
