/*
 * Lists the two effects a ChanceRerollTest can carry, serialized by constant name.
 */
package com.pelvevan.engine.statistics.probability.observation

import kotlinx.serialization.Serializable

@Serializable
enum class ChanceRerollTestEffect {
    ALLOWS_REROLL,
    RESTORES_SOURCE,
}
