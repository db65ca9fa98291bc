package com.pelvevan.engine.actions

import kotlinx.serialization.Serializable
import kotlin.random.Random

/**
 * Class describing a 20 sided die.
 */
@Serializable
data class D20Result(override val value: Int): DieResult() {
    override val min = 1.toShort()
    override val max = SIDES.toShort()

    init {
        checkRange()
    }

    /**
     * The upper bound is exclusive, so SIDES + 1 gives 1 to 20.
     */
    constructor(): this(Random.nextInt(1, SIDES + 1))

    companion object {
        val SIDES = 20
        /**
         * All possible results for a single D20.
         */
        fun allOptions() = (1..SIDES).map { D20Result(it) }
    }

    override fun allOptions(vararg except: DieResult): List<D20Result> {
        val list = allOptions().toMutableList()
        // Removes every equal entry; duplicates in except are harmless.
        list.removeAll(except.toList())
        return list
    }
}
