/*
 * Serializable tournament record with both name forms, an integer state code and its
 * administrators.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class Tournament(
    val nameNormalized: String,
    val name: String,
    val state: Int,
    val administrators: List<Administrator>,
)
