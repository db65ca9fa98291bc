package com.pelvevan.engine.statistics.probability

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable
import kotlin.math.log2
import kotlin.math.pow

/**
 * Probability expressed as a fraction in `[0.0, 1.0]`.
 *
 * A value of `0.25` means the event has a 25% chance of occurring.
 */
@Serializable
@JvmInline
value class Probability private constructor(val value: Double) : Comparable<Probability> {
    /**
     * NaN also fails this range check, so any arithmetic below that yields NaN or leaves [0.0,
     * 1.0] throws IllegalArgumentException.
     */
    init {
        require(value in 0.0..1.0) { "Probability must be in the range [0.0, 1.0]: $value" }
    }

    operator fun times(other: Probability): Probability = Probability(value * other.value)

    /**
     * Not clamped: 0.6 + 0.5 = 1.1 throws.
     */
    operator fun plus(other: Probability): Probability = Probability(value + other.value)

    /**
     * Not clamped either: 0.2 - 0.5 throws instead of giving zero.
     */
    operator fun minus(other: Probability): Probability = Probability(value - other.value)

    fun pow(exponent: Int): Probability = Probability(value.pow(exponent))

    /**
     * Convert this probability into its equivalent surprisal / information value.
     *
     * Defined as `-log2(probability)`.
     *
     * Example: `Probability(0.25) -> Surprisal(2.0)`.
     *
     */
    fun toSurprisal(): Surprisal = Surprisal.invoke(if (value == 0.0) Double.POSITIVE_INFINITY else -log2(value))

    /**
     * Returns the inverse of the current probability.
     *
     * Example: `Probability(0.25) -> Probability(0.75)`.
     */
    fun inverse(): Probability = Probability(1.0 - value)

    override fun compareTo(other: Probability): Int = value.compareTo(other.value)

    companion object {
        val ALWAYS = Probability(1.0)
        val NEVER = Probability(0.0)

        // Passes the value through preventNegativeZero before construction.
        operator fun invoke(value: Double) = Probability(value.preventNegativeZero)
    }
}
