/*
 * Carries three string-valued roster stats, serialized by kotlinx under these exact property
 * names.
 */
package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

@Serializable
data class RosterStats(
    val physique: String,
    val finesse: String,
    val versatility: String
)
