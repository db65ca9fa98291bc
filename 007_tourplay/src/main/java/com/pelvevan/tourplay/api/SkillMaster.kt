/*
 * Skill record for kotlinx.serialization; the last three fields are optional when decoding and
 * default to null.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillMaster(
    val name: String,
    val type: Int,
    val ruleSet: Int,
    val id: Int,
    val isElite: Boolean? = null,
    val skillAttributeMasterId: Int? = null,
    val skillAttributeMaster: SkillAttributeMaster? = null
)
