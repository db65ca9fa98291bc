package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

/**
 * Both skill attribute fields default to null, so payloads that omit them still deserialize.
 */
@Serializable
// TODO: What is `isDefault` vs `isHidden`
// TODO: What is `skillAttributeMaster`?
data class LineUpMasterSkill(
    val id: Int,
    val lineUpMasterId: Int,
    val skillMaster: LineUpSkillMaster,
    val skillMasterId: Int,
    val isDefault: Boolean,
    val isHidden: Boolean,
    val skillAttributeMaster: SkillAttributeMaster? = null,
    val skillAttributeMasterId: Int? = null,
)
