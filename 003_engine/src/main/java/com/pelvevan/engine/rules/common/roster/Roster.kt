package com.pelvevan.engine.rules.common.roster

import com.pelvevan.engine.model.PlayerKeyword
import com.pelvevan.engine.model.PositionId
import com.pelvevan.engine.model.RosterId
import com.pelvevan.engine.model.SkillId
import kotlinx.serialization.Serializable

/**
 * A team list: the positions a team of this kind may hire and what rerolls cost.
 */
@Serializable
data class Roster(
    val id: RosterId,
    val name: String,
    val rerollCost: Int,
    val maxRerolls: Int = 8,
    val allowApothecary: Boolean = true,
    val positions: List<Position>,
) {
    fun getPosition(id: PositionId): Position =
        positions.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Unknown position in ${this.id.id}: ${id.value}")
}

/**
 * A position of a roster and the characteristics of its players.
 */
@Serializable
data class Position(
    val id: PositionId,
    val title: String,
    val quantity: Int,
    val cost: Int,
    val move: Int,
    val strength: Int,
    val agility: Int,
    val passing: Int?,
    val armour: Int,
    val skills: List<SkillId> = emptyList(),
    val keywords: List<PlayerKeyword> = emptyList(),
)

/**
 * A rule a single player plays under, beside its position's skills.
 */
enum class PlayerSpecialRule {
    TEAM_CAPTAIN,
}
