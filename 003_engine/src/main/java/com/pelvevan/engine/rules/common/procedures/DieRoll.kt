package com.pelvevan.engine.rules.common.procedures

import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.DBlockResult
import com.pelvevan.engine.actions.DieResult
import com.pelvevan.engine.rules.common.skills.RerollSource

/**
 * A die as rolled, and rerolled if it was.
 *
 * @property originalRoll the first result.
 * @property rerollSource what the die was rerolled with.
 * @property rerolledResult the result of the reroll, or `null` if not rerolled.
 */
sealed interface DieRoll<T : DieResult> {
    val originalRoll: T
    val rerollSource: RerollSource?
    val rerolledResult: T?

    /** The result that counts: the reroll if there was one. */
    val result: T get() = rerolledResult ?: originalRoll
    val isRerolled: Boolean get() = rerolledResult != null
}

data class D3DieRoll(
    override val originalRoll: D3Result,
    override val rerollSource: RerollSource? = null,
    override val rerolledResult: D3Result? = null,
) : DieRoll<D3Result> {
    fun copyReroll(source: RerollSource?, firstDie: D3Result) = copy(rerollSource = source, rerolledResult = firstDie)

    companion object {
        fun create(d3: D3Result) = D3DieRoll(d3)
    }
}

data class D6DieRoll(
    override val originalRoll: D6Result,
    override val rerollSource: RerollSource? = null,
    override val rerolledResult: D6Result? = null,
) : DieRoll<D6Result> {
    fun copyReroll(source: RerollSource?, firstDie: D6Result) = copy(rerollSource = source, rerolledResult = firstDie)

    companion object {
        fun create(d6: D6Result) = D6DieRoll(d6)
    }
}

data class DBlockDieRoll(
    override val originalRoll: DBlockResult,
    override val rerollSource: RerollSource? = null,
    override val rerolledResult: DBlockResult? = null,
) : DieRoll<DBlockResult> {
    fun copyReroll(source: RerollSource?, firstDie: DBlockResult) = copy(rerollSource = source, rerolledResult = firstDie)

    companion object {
        fun create(die: DBlockResult) = DBlockDieRoll(die)
    }
}
