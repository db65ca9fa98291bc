package com.pelvevan.ui.menu.challenges.data

import com.pelvevan.engine.challenge.Challenge

// Class containing all information about a single, selected, challenge.
data class ChallengeDetails(
    val data: Challenge,
    val userState: ChallengeUserState, // Should this just be added instead to `data`?
    val votes: Int,
    val scoreboard: List<ScoreboardEntry>,
) {
    /**
     * Copied from data when constructed; as a body property it is left out of equals and copy, but
     * stays consistent because data is compared.
     */
    val id = data.id
    val isPlayable = true
}
