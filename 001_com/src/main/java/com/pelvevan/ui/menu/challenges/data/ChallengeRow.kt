package com.pelvevan.ui.menu.challenges.data

import com.pelvevan.engine.challenge.Challenge
import com.pelvevan.engine.challenge.ChallengeScore

// Data class for a single Challenge Row
data class ChallengeRow(
    val data: Challenge,
    val votes: Int = 0,
    val userState: ChallengeUserState,
) {
    /**
     * Read from userState once when constructed; excluded from equals, which compares userState
     * instead.
     */
    val score = userState.score
}
