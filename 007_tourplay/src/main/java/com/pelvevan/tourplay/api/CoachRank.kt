/*
 * Holds a required score plus current and previous overall and regional ranks, each defaulting to
 * null when absent from the input.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

@Serializable
data class CoachRank(
    val rankOverall: Int? = null,
    val previousRankOverall: Int? = null,
    val rankRegional: Int? = null,
    val previousRankRegional: Int? = null,
    val score: Double,
)
