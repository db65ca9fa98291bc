/*
 * Holds one skill entry of a line-up, with ids and embedded master objects for skill and optional
 * attribute.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

/**
 * Both attribute fields default to null, so input that omits them still decodes.
 */
@Serializable
data class Skill(
    val lineUpMasterId: Int,
    val skillMasterId: Int,
    val skillMaster: SkillMaster,
    val id: Int,
    val skillAttributeMasterId: Int? = null,
    val skillAttributeMaster: SkillAttributeMaster? = null
)
