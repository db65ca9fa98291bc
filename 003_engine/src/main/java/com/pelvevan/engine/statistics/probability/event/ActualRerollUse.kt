package com.pelvevan.engine.statistics.probability.event

import kotlinx.serialization.Serializable

/**
 * Actual reroll resource or result-changing skill spent during a real game action.
 *
 * @property resource Stable identifier of the reroll resource or skill spent.
 * @property description Human-facing description of the reroll use.
 */
@Serializable
data class ActualRerollUse(
    val resource: RerollResource,
    val description: String,
)
