package com.pelvevan.engine.statistics.probability.event

import kotlinx.serialization.Serializable

/**
 * Whether this probability exactly matches the selected Chance Points outcome, or represents the
 * nearest non-selected Chance Points target.
 */
@Serializable
enum class ChanceBranch {
    /** Probabilities for this target exactly matches the selected Chance Point result */
    SELECTED,

    /** Probabilities for this target is equivalent to a neighbouring Chance Point outcome (above or below) */
    ALTERNATIVE,
}
