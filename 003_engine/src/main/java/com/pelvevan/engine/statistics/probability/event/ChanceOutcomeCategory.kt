package com.pelvevan.engine.statistics.probability.event

import kotlinx.serialization.Serializable

/**
 * Describes how the category value in [ChanceOutcome] should be interpreted.
 */
@Serializable
enum class ChanceOutcomeCategory {
    /**
     * The category value represents the value that must be matched, or exceeded.
     */
    AT_LEAST,

    /**
     * The category represents the result that cause the update.
     * Examples include: Jump Up, Kick-off results, Scatter direction etc.
     */
    TARGET_SET,
}
