/*
 * A roll of an eight-sided die. The value is checked against 1..8 when the object is built, the
 * no-argument constructor rolls a random face, and allOptions lists the faces left over once the
 * given results are taken out.
 */
package com.pelvevan.engine.actions

import kotlin.random.Random
import kotlinx.serialization.Serializable

/**
 * Class describing a 8 sided die.
 */
@Serializable
data class D8Result(override val value: Int): DieResult() {
    override val min = 1.toShort()
    override val max = 8.toShort()

    init {
        checkRange()
    }

    /**
     * The upper bound of Random.nextInt is exclusive, so 8 + 1 is needed for 8 to be rolled.
     */
    constructor(): this(Random.nextInt(1, 8 + 1))

    companion object {
        fun allOptions() = (1..8).map { D8Result(it) }
    }

    override fun allOptions(vararg except: DieResult): List<D8Result> {
        val list = allOptions().toMutableList()
        // Data-class equality matches by value, so passing D8Result(3) removes face 3.
        list.removeAll(except.toList())
        return list
    }
}
