/*
 * Serializable record pairing an integer type code with a string value under an id.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillAttributeMaster(
    val type: Int,
    val value: String,
    val id: Int
)
