/*
 * Describes one star player entry as a data class that kotlinx.serialization can decode and
 * encode.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

/**
 * Properties with a default can be missing from the input and then take that default; every other
 * property must be present, or decoding throws.
 */
@Serializable
data class StarPlayersMaster(
    val quantity: Int,
    val position: String,
    val positionTypes: Int? = null,
    val cost: Int,
    val ma: Int,
    val st: Int,
    val ag: Int,
    val av: Int,
    val pa: Int,
    val skills: List<StarPlayerSkill>,
    val iconVariation: Int,
    val iconClass: String,
    val isStarPlayer: Boolean,
    val availableLeagues: Int = 0,
    val ruleSet: Int,
    val specialRuleName: String,
    val race: List<Int> = emptyList(),
    val id: Int,
    val isBigGuy: Boolean? = null,
    val linkedWith: Int? = null,
)
