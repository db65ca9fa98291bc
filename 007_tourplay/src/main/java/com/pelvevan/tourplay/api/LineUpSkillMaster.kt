/*
 * Serializable record holding a line-up skill's id, name and integer type.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class LineUpSkillMaster(
    val id: Int,
    val name: String,
    val type: Int
)
