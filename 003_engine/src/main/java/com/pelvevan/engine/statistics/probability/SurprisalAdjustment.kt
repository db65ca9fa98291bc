package com.pelvevan.engine.statistics.probability

import kotlinx.serialization.Serializable

/**
 * Balance from adjusting the surprisal of an event.
 *
 * Positive values mean the target surprisal is higher than the starting one.
 * Negative values mean the target surprisal is lower than the starting one.
 *
 * This value is separate from [Surprisal] so adjustments cannot be passed where
 * non-negative surprisal values are expected.
 */
@JvmInline
@Serializable
public value class SurprisalAdjustment private constructor(public val value: Double) {
    /**
     * Sums and differences are unbounded; only Surprisal enforces non-negative values.
     */
    public operator fun plus(other: SurprisalAdjustment): SurprisalAdjustment =
        SurprisalAdjustment(value + other.value)

    public operator fun minus(other: SurprisalAdjustment): SurprisalAdjustment =
        SurprisalAdjustment(value - other.value)

    public companion object {
        public val ZERO: SurprisalAdjustment = SurprisalAdjustment(0.0)

        // Target minus start, with no sign check: moving from 3 bits to 1 bit gives -2.
        public fun from(from: Surprisal, target: Surprisal): SurprisalAdjustment =
            SurprisalAdjustment(target.value - from.value)
    }
}
