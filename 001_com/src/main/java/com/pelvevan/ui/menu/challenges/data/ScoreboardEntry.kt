package com.pelvevan.ui.menu.challenges.data

import com.pelvevan.engine.challenge.ChallengeScore

/**
 * A coach's score on a challenge's scoreboard.
 */
data class ScoreboardEntry(
    val coachName: String,
    val score: ChallengeScore<*>,
)
