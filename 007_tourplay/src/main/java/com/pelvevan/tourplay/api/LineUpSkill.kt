/*
 * Serializable record of one skill on a line-up, holding the nested master entry next to its id
 * and the skill's flags.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

/**
 * Only isElite has a default, so input without that key still decodes while every other field is
 * required.
 */
@Serializable
data class LineUpSkill(
    val id: Int,
    val lineUpId: Int,
    val skillMaster: LineUpSkillMaster,
    val skillMasterId: Int,
    val isRandom: Boolean,
    val isSecondary: Boolean,
    val isElite: Boolean? = null,
    val isHidden: Boolean
)
