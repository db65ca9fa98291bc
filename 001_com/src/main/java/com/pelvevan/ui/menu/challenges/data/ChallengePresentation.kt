/*
 * Bundles a challenge with its vote data and optional scores into one data class value.
 */
package com.pelvevan.ui.menu.challenges.data

import com.pelvevan.engine.challenge.Challenge
import com.pelvevan.engine.challenge.ChallengeScore

/**
 * Both score fields have defaults, null and an empty set, so callers may omit them.
 */
data class ChallengePresentation(
    val challenge: Challenge,
    val communityVotes: Int,
    val userVote: Boolean,
    val userScore: ChallengeScore<*>? = null,
    val otherScores: Set<ScoreboardEntry> = setOf(),
)
