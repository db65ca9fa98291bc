/*
 * Serializable special rule with a required id and name, plus an option that may be null.
 */
package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

@Serializable
data class SpecialRule(
    val id: String,
    val name: String,
    val option: String?
)
