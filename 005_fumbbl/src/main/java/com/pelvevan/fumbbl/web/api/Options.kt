/*
 * Holds one boolean flag that kotlinx.serialization can encode and decode.
 */
package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

/**
 * The flag has no default, so input without it fails to decode.
 */
@Serializable
data class Options(
    val crossLeagueMatches: Boolean
)
