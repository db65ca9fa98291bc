/*
 * Sorts reroll resources into three kinds: team rerolls, skills and inducements.
 */
package com.pelvevan.engine.statistics.probability.event

import kotlinx.serialization.Serializable

/**
 * Kind of reroll resource.
 */
@Serializable
enum class RerollCategory {
    TEAM_REROLL,
    SKILL,
    INDUCEMENT,
}
