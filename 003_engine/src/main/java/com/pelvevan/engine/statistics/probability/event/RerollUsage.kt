package com.pelvevan.engine.statistics.probability.event

import kotlinx.serialization.Serializable

/**
 * How often a reroll resource can be used.
 */
@Serializable
enum class RerollUsage {
    ONCE_PER_GAME,
    ONCE_PER_HALF,
    ONCE_PER_TURN,
    ONCE_PER_ACTIVATION,
}
