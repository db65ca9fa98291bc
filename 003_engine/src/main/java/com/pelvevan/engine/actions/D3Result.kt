/*
 * A three-sided die result. init runs checkRange against min 1 and max 3. The no-argument
 * constructor rolls a value, and allOptions lists the three faces minus any given results.
 */
package com.pelvevan.engine.actions

import kotlin.random.Random
import kotlinx.serialization.Serializable

/**
 * Class describing a 3 sided die.
 */
@Serializable
data class D3Result(override val value: Int): DieResult() {
    override val min = 1.toShort()
    override val max = 3.toShort()

    init {
        checkRange()
    }

    /**
     * nextInt's upper bound is exclusive, so 3 + 1 gives 1 to 3.
     */
    constructor(): this(Random.nextInt(1, 3 + 1))

    companion object {
        fun allOptions() = (1..3).map { D3Result(it) }
    }

    override fun allOptions(vararg except: DieResult): List<D3Result> {
        val list = allOptions().toMutableList()
        // Each option equal to a given result is removed.
        list.removeAll(except.toList())
        return list
    }
}
