package com.pelvevan.engine.statistics.probability.observation

import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.rules.DiceRollType
import kotlinx.serialization.Serializable

/**
 * One observed chance event of a game, numbered in the order the events happened.
 */
@Serializable
sealed class ChanceObservation {
    abstract val index: Int

    /**
     * A roll of one or more dice.
     *
     * @property rollType what the roll was for, or `null` when no roll type is known.
     * @property dieSides sides of each die.
     * @property results the values rolled.
     * @property owner the team that made the roll.
     * @property isReroll `true` if this roll replaced an earlier one.
     * @property rerolled `true` once a later roll has replaced this one.
     */
    @Serializable
    data class DiceRoll(
        override val index: Int,
        val rollType: DiceRollType?,
        val dieSides: Int,
        val results: List<Int>,
        val owner: TeamId? = null,
        val isReroll: Boolean = false,
        val rerolled: Boolean = false,
    ) : ChanceObservation()
}
