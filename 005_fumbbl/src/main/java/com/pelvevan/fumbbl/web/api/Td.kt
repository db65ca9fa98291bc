package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

/**
 * Touchdowns scored and conceded, like [Cas] for casualties.
 */
@Serializable
data class Td(
    val delta: Int,
    val `for`: Int,
    val against: Int
)
