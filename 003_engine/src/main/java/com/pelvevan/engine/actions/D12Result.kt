/*
 * Represents one twelve-sided die result, with a random no-argument constructor and a list of all
 * twelve faces minus any excluded results.
 */
package com.pelvevan.engine.actions

import kotlinx.serialization.Serializable
import kotlin.random.Random

/**
 * Class describing a 12 sided die.
 */
@Serializable
data class D12Result(override val value: Int): DieResult() {
    override val min = 1.toShort()
    override val max = 12.toShort()

    /**
     * Runs after min and max are assigned, because Kotlin executes initializers in declaration
     * order.
     */
    init {
        checkRange()
    }

    constructor(): this(Random.nextInt(1, 13))

    companion object {
        /**
         * All possible results for a single D12.
         */
        fun allOptions() =
            (1..12).map { D12Result(it) }
    }

    override fun allOptions(vararg except: DieResult): List<D12Result> {
        val list = allOptions().toMutableList()
        list.removeAll(except.toList())
        return list
    }
}
