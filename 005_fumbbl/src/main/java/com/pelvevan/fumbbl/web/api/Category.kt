/*
 * Serializable record of three string fields; cost stays as text and is never parsed as a number.
 */
package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val id: String,
    val description: String,
    val cost: String,
)
