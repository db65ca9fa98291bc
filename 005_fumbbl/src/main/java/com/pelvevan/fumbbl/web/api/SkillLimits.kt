/*
 * Serializable pairing of a Category list with spp, stored as nested lists of integers.
 */
package com.pelvevan.fumbbl.web.api

import kotlinx.serialization.Serializable

@Serializable
data class SkillLimits(
    val categories: List<Category>,
    val spp: List<List<Int>>
)
