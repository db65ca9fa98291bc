/*
 * Completes a challenge goal when a single standard block rolls at least the required number of
 * block dice. The goal keeps no context of its own, so initialize returns null. Each evaluate
 * looks at one delta: if any step in it reached the RollDice node, it reads the first BlockContext
 * from the game state and compares that context's dice count with count. A delta without that step
 * stays in progress.
 */
package com.pelvevan.engine.bb2025.challenge.modifier

import com.pelvevan.engine.GameDelta
import com.pelvevan.engine.bb2025.procedures.actions.block.singleblock.SingleStandardBlockRollDice
import com.pelvevan.engine.challenge.ChallengeContext
import com.pelvevan.engine.challenge.ChallengeContextHolder
import com.pelvevan.engine.challenge.GoalModifier
import com.pelvevan.engine.challenge.GoalStatus
import com.pelvevan.engine.challenge.ModifierProgress
import com.pelvevan.engine.common.context.BlockContext
import com.pelvevan.engine.model.Game

/**
 * Modifier for Block Dice required. Positive numbers are block dice for the blocker,
 * negative numbers are block dice against.
 *
 * Example:
 *  * `2` means 2 or more block dice.
 *  * `-2` means 2 or more block dice against.
 *
 */
data class BlockDiceRequired(val count: Int) : GoalModifier {

    override val description: String

    init {
        // Only -3, -2, 1, 2 and 3 pass; 0 and -1 throw IllegalArgumentException when the modifier
        // is built.
        require(count in -3..-2 || count in 1..3) { "Invalid number of block dice required: $count" }
        description = if (count < 0) {
            "With ${-count} or more block dice against"
        } else {
            "With $count or more block dice"
        }
    }

    override fun initialize(state: Game): ChallengeContext? {
        return null
    }

    override fun evaluate(
        state: Game,
        delta: GameDelta,
        contexts: ChallengeContextHolder
    ): ModifierProgress {
        val requiredDiceUsed = delta.steps.any { step ->
            if (step.node == SingleStandardBlockRollDice.RollDice) {
                // Reaching RollDice without a BlockContext is treated as an engine error and
                // throws rather than leaving the goal in progress.
                val context = state.contexts.getContext(BlockContext::class, 0)
                    ?: error("Missing context ${BlockContext::class.simpleName}")
                val dice = context.calculateNoOfBlockDice()
                // For a negative count the dice must be at or below it, so -2 or -3 meets count
                // -2. For a positive count 2 or 3 meets count 2.
                if (count < 0) dice <= count else dice >= count
            } else {
                false
            }
        }
        val status = if (requiredDiceUsed) GoalStatus.COMPLETED else GoalStatus.IN_PROGRESS
        return ModifierProgress(status, null)
    }
}
