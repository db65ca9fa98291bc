/*
 * A six-sided die result. init runs checkRange against min 1 and max 6. The no-argument
 * constructor rolls a value, and allOptions lists the six faces minus any given results.
 */
package com.pelvevan.engine.actions

import kotlin.random.Random
import kotlinx.serialization.Serializable

/**
 * Class describing a 6 sided die.
 */
@Serializable
data class D6Result(override val value: Int): DieResult() {
    override val min = 1.toShort()
    override val max = 6.toShort()

    init {
        checkRange()
    }

    /**
     * nextInt's upper bound is exclusive, so 6 + 1 gives 1 to 6.
     */
    constructor(): this(Random.nextInt(1, 6 + 1))

    companion object {
        fun allOptions() = (1..6).map { D6Result(it) }
    }

    override fun allOptions(vararg except: DieResult): List<D6Result> {
        val list = allOptions().toMutableList()
        // Each option equal to a given result is removed.
        list.removeAll(except.toList())
        return list
    }
}
