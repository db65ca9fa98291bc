/*
 * Serializable value holding one chance test: its roll type, die size, success target and the
 * effect attached to it.
 */
package com.pelvevan.engine.statistics.probability.observation

import com.pelvevan.engine.rules.DiceRollType
import kotlinx.serialization.Serializable

@Serializable
data class ChanceRerollTest(
    val rollType: DiceRollType,
    val dieSides: Int,
    val successTarget: Int,
    val effect: ChanceRerollTestEffect,
)
