/*
 * Completes a goal while the game's active player has the same id as player. Only
 * state.activePlayer is read; the delta and context holder are ignored, and initialize returns
 * null, so no context is stored.
 */
package com.pelvevan.engine.bb2025.challenge.modifier

import com.pelvevan.engine.GameDelta
import com.pelvevan.engine.challenge.ChallengeContext
import com.pelvevan.engine.challenge.ChallengeContextHolder
import com.pelvevan.engine.challenge.GoalModifier
import com.pelvevan.engine.challenge.GoalStatus
import com.pelvevan.engine.challenge.ModifierProgress
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player

/**
 * Modifier to say that a given action is performed by a given player
 */
data class PerformedByPlayer(val player: Player) : GoalModifier {
    override val description: String = "Using ${player.name}"

    override fun initialize(state: Game): ChallengeContext? {
        return null
    }

    override fun evaluate(
        state: Game,
        delta: GameDelta,
        contexts: ChallengeContextHolder
    ): ModifierProgress {
        // With no active player the id is null, which never matches, so the goal stays in
        // progress. Players are compared by id, not by object equality.
        val activePlayerId = state.activePlayer?.id
        val status = if (activePlayerId != null && player.id == activePlayerId) {
            GoalStatus.COMPLETED
        } else {
            GoalStatus.IN_PROGRESS
        }
        return ModifierProgress(status, null)
    }
}
