/*
 * Serializable link from a line-up entry to a skill, embedding the skill's master record.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class StarPlayerSkill(
    val lineUpMasterId: Int,
    val skillMasterId: Int,
    val skillMaster: StarPlayerSkillMaster,
    val id: Int,
    val skillAttributeMasterId: Int? = null,
    val skillAttributeMaster: SkillAttributeMaster? = null,
)
