/*
 * Completes a goal once the current block or foul has at least count offensive assists. It mirrors
 * the defensive variant: the delta is ignored, and the first BlockContext and FoulContext are read
 * from the game state on every call. No context is stored, so each evaluate depends only on the
 * state it is given.
 */
package com.pelvevan.engine.bb2025.challenge.modifier

import com.pelvevan.engine.GameDelta
import com.pelvevan.engine.challenge.ChallengeContext
import com.pelvevan.engine.challenge.ChallengeContextHolder
import com.pelvevan.engine.challenge.GoalModifier
import com.pelvevan.engine.challenge.GoalStatus
import com.pelvevan.engine.challenge.ModifierProgress
import com.pelvevan.engine.common.context.BlockContext
import com.pelvevan.engine.common.context.FoulContext
import com.pelvevan.engine.model.Game

/**
 * Modifier for the number of offensive assists required.
 * The value is the minimum amount of assists required.
 */
data class OffensiveAssistsRequired(val count: Int) : GoalModifier {

    override val description: String = "against $count offensive assists"

    init {
        require(count >= 0) { "Offensive assists cannot be negative: $count" }
    }

    override fun initialize(state: Game): ChallengeContext? {
        return null
    }

    override fun evaluate(
        state: Game,
        delta: GameDelta,
        contexts: ChallengeContextHolder
    ): ModifierProgress {
        val blockContext = state.contexts.getContext(BlockContext::class, 0)
        val foulContext = state.contexts.getContext(FoulContext::class, 0)
        // The block is checked first, and the foul only when no BlockContext exists. If both are
        // absent the result is null, and the when below maps that to in progress like false.
        val requiredAssistsProvided = blockContext?.let { it.offensiveAssists >= count }
            ?: foulContext?.let { it.offensiveAssists >= count }
        val status = when (requiredAssistsProvided) {
            true -> GoalStatus.COMPLETED
            else -> GoalStatus.IN_PROGRESS
        }
        return ModifierProgress(status, null)

    }
}
