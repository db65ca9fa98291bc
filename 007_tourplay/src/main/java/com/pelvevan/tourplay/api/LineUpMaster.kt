/*
 * Holds one position entry for a roster, with its quantity, cost, stat values, skills and icon
 * data, decoded by kotlinx.serialization.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

/**
 * Input must contain every property except positionTypes, race and isBigGuy, which fall back to
 * their defaults when absent.
 */
@Serializable
data class LineUpMaster(
    val rosterMasterId: Int,
    val quantity: Int,
    val position: String,
    val positionTypes: Int? = null,
    val cost: Int,
    val ma: Int,
    val st: Int,
    val ag: Int,
    val av: Int,
    val pa: Int,
    val skills: List<Skill>,
    val skillNormal: Int,
    val skillDouble: Int,
    val iconVariation: Int,
    val iconClass: String,
    val ruleSet: Int,
    val race: List<Int> = listOf(),
    val id: Int,
    val isBigGuy: Boolean? = null
)
