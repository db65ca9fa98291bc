/*
 * Keeps an ordered list of chance observations in step with game deltas, where each observation's
 * index equals its position in the list. handleAction applies a delta's changes in their given
 * order: Recorded appends, Updated and Restored replace in place, and Removed pops the newest
 * entry. A change that breaks the index rule fails the require, and changes applied earlier in
 * that delta stay applied. resetObservations empties the list, so the next Recorded index must be
 * 0.
 */
package com.pelvevan.engine.statistics.probability

import com.pelvevan.engine.GameDelta
import com.pelvevan.engine.statistics.probability.observation.ChanceObservation
import com.pelvevan.engine.statistics.probability.observation.ChanceObservationChange

/**
 * Consumes recorded chance-observation changes and assembles them into a typed sequence.
 *
 * The tracker applies raw [ChanceObservationChange] values into an ordered list of
 * [ChanceObservation]s.
 */
class ProbabilityTracker {
    private val recorded = mutableListOf<ChanceObservation>()
    /**
     * Exposes the live backing list as read-only, so callers see later changes.
     */
    val observations: List<ChanceObservation> get() = recorded

    /**
     * Store all observation events from the given [delta].
     */
    fun handleAction(delta: GameDelta) {
        // Order matters, since each check depends on the list size left by the previous change.
        for (change: ChanceObservationChange in delta.chanceObservations) {
            apply(change, recorded)
        }
    }

    fun resetObservations() {
        recorded.clear()
    }

    private fun apply(
        change: ChanceObservationChange,
        collector: MutableList<ChanceObservation>
    ) {
        when (change) {
            is ChanceObservationChange.Recorded -> {
                // Example: with three observations stored, only index 3 is accepted.
                require(change.observation.index == collector.size) {
                    "Chance observation sequence diverged: expected ${collector.size}, found ${change.observation.index}"
                }
                collector += change.observation
            }
            is ChanceObservationChange.Updated,
            is ChanceObservationChange.Restored -> {
                val observation: ChanceObservation = change.observation
                require(observation.index in collector.indices) {
                    "Chance observation update references unknown sequence ${observation.index}"
                }
                collector[observation.index] = observation
            }
            is ChanceObservationChange.Removed -> {
                val observation = change.observation
                // Removals must undo entries newest first; on an empty list lastOrNull is null, so
                // the check fails.
                require(collector.lastOrNull()?.index == observation.index) {
                    "Chance observation removal was out of order: ${observation.index}"
                }
                collector.removeLast()
            }
        }
    }
}
