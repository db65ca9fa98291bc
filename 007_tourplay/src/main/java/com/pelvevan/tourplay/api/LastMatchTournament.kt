/*
 * Holds a tournament's display name and normalized name as a kotlinx-serializable value type.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class LastMatchTournament(
    val name: String,
    val nameNormalized: String,
)
