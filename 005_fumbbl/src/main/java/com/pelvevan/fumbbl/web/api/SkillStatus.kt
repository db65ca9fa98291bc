/*
 * Serializable skill status record whose status text, maximum limit and tier may each be null.
 */
package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillStatus(
    val status: String?,
    val maxLimit: Int?,
    val tier: Int?
)
