/*
 * Serializable enum listing three roles a physical roll can take.
 */
package com.pelvevan.engine.statistics.probability.event

import kotlinx.serialization.Serializable

@Serializable
enum class PhysicalRollRole {
    PRIMARY,
    ACTIVATION,
    REROLL,
}
