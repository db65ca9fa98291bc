/*
 * Carries local and visitor scores, casualties and concede flags, plus incidence and standings
 * flags, as one serializable value.
 */
package com.pelvevan.tourplay.api

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoded input must supply every field; finishInstant stays an
 * unparsed String.
 */
@Serializable
data class Score(
    val casualtiesLocal: Int,
    val casualtiesVisitor: Int,
    val concedeLocal: Boolean,
    val concedeVisitor: Boolean,
    val hasIncidence: Boolean,
    val finishInstant: String,
    val hasNoPointsInStandings: Boolean,
    val scoreLocal: Int,
    val scoreVisitor: Int,
)
