package com.pelvevan.engine.statistics.probability

import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.pow
import kotlinx.serialization.Serializable

/**
 * Surprisal measured in bits.
 *
 * A non-negative information value.
 * Lower surprisal means the event is less unusual; higher surprisal means it is more unusual.
 */
@Serializable
@JvmInline
public value class Surprisal private constructor(public val value: Double) : Comparable<Surprisal> {
    init {
        require(value >= 0.0) { "Surprisal must be >= 0: $value" }
    }

    public operator fun plus(other: Surprisal): Surprisal = Surprisal(value + other.value)
    /**
     * Throws if other is larger, since the result would be negative.
     */
    public operator fun minus(other: Surprisal): Surprisal = Surprisal(value - other.value)

    public fun toProbability(): Probability =
        Probability(if (value == Double.POSITIVE_INFINITY) 0.0 else 2.0.pow(-value))

    /** Returns the surprisal equivalent to adding the probabilities represented by [this] and [other]. */
    public fun plusProbability(other: Surprisal): Surprisal {
        // A zero probability adds nothing; returning early also avoids infinity minus infinity
        // giving NaN.
        if (value == Double.POSITIVE_INFINITY) return other
        if (other.value == Double.POSITIVE_INFINITY) return this

        val lower = minOf(value, other.value)
        val difference = abs(value - other.value)
        // Example: 1 bit + 1 bit = 1 - log2(2) = 0 bits, i.e. 0.5 + 0.5 = 1. Sums above 1 fail the
        // init check.
        return Surprisal(lower - log2(1.0 + 2.0.pow(-difference)))
    }

    override fun compareTo(other: Surprisal): Int {
        // Ordered like the probability it represents: a higher surprisal compares as smaller.
        return (-value).compareTo(-other.value)
    }

    public companion object {
        public val ZERO: Surprisal = Surprisal(0.0)

        public operator fun invoke(value: Double): Surprisal {
            // Keeps -0.0 from being stored, so zeros stay equal when boxed.
            return Surprisal(if (value == -0.0) 0.0 else value)
        }
    }
}
