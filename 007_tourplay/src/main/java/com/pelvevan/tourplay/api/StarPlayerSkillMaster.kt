/*
 * Holds one serializable star player skill record, where the last three fields are optional.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when those three fields are missing.
 */
@Serializable
data class StarPlayerSkillMaster(
    val name: String,
    val type: Int,
    val ruleSet: Int,
    val id: Int,
    val skillAttributeMasterId: Int? = null,
    val skillAttributeMaster: SkillAttributeMaster? = null,
    val isElite: Boolean? = null
)
