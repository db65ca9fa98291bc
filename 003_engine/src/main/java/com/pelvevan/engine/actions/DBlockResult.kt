/*
 * Block dice and their faces. DBlockResult keeps a rolled value in 1..6, checked when it is built,
 * and blockResult maps that value to a BlockResult. The companion's allOptions lists all six
 * values, and the override takes the given results out of that list.
 */
package com.pelvevan.engine.actions

import kotlin.random.Random
import kotlinx.serialization.Serializable

/**
 * Faces of a block die.
 */
enum class BlockResult {
    PLAYER_DOWN,
    BOTH_DOWN,
    PUSH_BACK,
    STUMBLE,
    POW,
}

/**
 * A block die: 1 Player Down, 2 Both Down, 3-4 Push Back, 5 Stumble, 6 Pow.
 */
@Serializable
data class DBlockResult(override val value: Int): DieResult() {
    override val min = 1.toShort()
    override val max = 6.toShort()

    init {
        checkRange()
    }

    /**
     * Random.nextInt(1, 7) excludes 7, so it yields 1..6.
     */
    constructor(): this(Random.nextInt(1, 7))

    val blockResult: BlockResult
        get() = when (value) {
            1 -> BlockResult.PLAYER_DOWN
            2 -> BlockResult.BOTH_DOWN
            // Two of the six values give PUSH_BACK, so it comes up twice as often as each other
            // face.
            3, 4 -> BlockResult.PUSH_BACK
            5 -> BlockResult.STUMBLE
            else -> BlockResult.POW
        }

    companion object {
        fun allOptions() = (1..6).map { DBlockResult(it) }
    }

    override fun allOptions(vararg except: DieResult): List<DBlockResult> {
        val list = allOptions().toMutableList()
        // removeAll compares by value. Excluding DBlockResult(3) leaves 4, which still pushes
        // back.
        list.removeAll(except.toList())
        return list
    }
}
