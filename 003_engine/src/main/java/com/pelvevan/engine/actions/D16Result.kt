/*
 * Represents one sixteen-sided die result, with the face count held in SIDES and the same
 * construction and exclusion logic as the twelve-sided die.
 */
package com.pelvevan.engine.actions

import kotlinx.serialization.Serializable
import kotlin.random.Random

/**
 * Class describing a 16 sided die.
 */
@Serializable
data class D16Result(override val value: Int): DieResult() {
    override val min = 1.toShort()
    override val max = SIDES.toShort()

    init {
        checkRange()
    }

    /**
     * nextInt excludes its upper bound, so SIDES + 1 yields faces 1 through 16.
     */
    constructor(): this(Random.nextInt(1, SIDES + 1))

    companion object {
        val SIDES = 16
        /**
         * All possible results for a single D16.
         */
        fun allOptions() = (1..SIDES).map { D16Result(it) }
    }

    override fun allOptions(vararg except: DieResult): List<D16Result> {
        val list = allOptions().toMutableList()
        // Data-class equality also compares class, so an excluded D12Result(3) removes nothing.
        list.removeAll(except.toList())
        return list
    }
}
