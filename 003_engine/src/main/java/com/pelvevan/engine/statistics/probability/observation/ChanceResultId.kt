package com.pelvevan.engine.statistics.probability.observation

import kotlinx.serialization.Serializable

/**
 * Identifies a chance result by the index of its roll and the index within that roll's dice pool.
 */
@Serializable
data class ChanceResultId(
    val rollIndex: Int,
    val dicePoolIndex: Int,
)
