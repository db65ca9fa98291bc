package com.pelvevan.engine.statistics.probability.event

import com.pelvevan.engine.model.RerollSourceId
import com.pelvevan.engine.model.TeamId
import kotlinx.serialization.Serializable

/**
 * Encapsulates an identity for a Reroll token. A reroll should be unique within a single game and should not be tied
 * to a player, but to either a team reroll, skill, or team.
 *
 * @property category The type of reroll.
 * @property usage How many times this reroll can be used in a single
 *   driver.
 */
@Serializable
data class RerollResource(
    val id: RerollSourceId,
    val owner: TeamId,
    val category: RerollCategory,
    val usage: RerollUsage,
)
