/*
 * Serializable record of a category's id, numeric type and phases.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val id: Int,
    val type: Int,
    val phases: List<Phase>,
)
