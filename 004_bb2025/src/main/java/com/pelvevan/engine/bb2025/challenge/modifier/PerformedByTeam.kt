/*
 * Completes a goal when the team that owns a delta is the given team, matched by id. Nothing is
 * stored between calls, so initialize returns null and each evaluate judges only the delta it
 * receives.
 */
package com.pelvevan.engine.bb2025.challenge.modifier

import com.pelvevan.engine.GameDelta
import com.pelvevan.engine.challenge.ChallengeContext
import com.pelvevan.engine.challenge.ChallengeContextHolder
import com.pelvevan.engine.challenge.GoalModifier
import com.pelvevan.engine.challenge.GoalStatus
import com.pelvevan.engine.challenge.ModifierProgress
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Team

/**
 * Modifier to say that a given action is performed by any player on a given team.
 */
data class PerformedByTeam(val team: Team) : GoalModifier {
    override val description: String = "Using any player on ${team.name}"

    override fun initialize(state: Game): ChallengeContext? {
        return null
    }

    override fun evaluate(
        state: Game,
        delta: GameDelta,
        contexts: ChallengeContextHolder
    ): ModifierProgress {
        val owner = delta.owner
        // A delta with no owner cannot be tied to any team, so it leaves the goal in progress.
        val status = if (owner == null) {
            GoalStatus.IN_PROGRESS
        } else {
            val actionTeam = state.getTeam(owner)
            // Ids are compared, so a different Team object with the same id still matches.
            if (actionTeam.id == team.id) {
                GoalStatus.COMPLETED
            } else {
                GoalStatus.IN_PROGRESS
            }
        }
        return ModifierProgress(status, null)
    }
}
