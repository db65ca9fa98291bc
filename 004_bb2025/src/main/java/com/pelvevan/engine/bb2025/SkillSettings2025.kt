/*
 * Turns a player's SkillId into its BB2025 skill object. The id is mapped to a SkillType: Punt
 * gets its own class, and every other type gets a SimpleSkill2025 that carries both the type and
 * the id.
 */
package com.pelvevan.engine.bb2025

import com.pelvevan.engine.bb2025.skills.Punt
import com.pelvevan.engine.bb2025.skills.SimpleSkill2025
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.SkillId
import com.pelvevan.engine.rules.common.skills.Skill
import com.pelvevan.engine.rules.common.skills.SkillSettings
import com.pelvevan.engine.rules.common.skills.SkillType
import kotlinx.serialization.Serializable

/**
 * The BB2025 skills: Punt has its own class, the others are plain skills of their type.
 */
@Serializable
class SkillSettings2025 : SkillSettings {
    override fun createSkill(player: Player, skill: SkillId): Skill<*> = when (val type = SkillType.fromId(skill)) {
        SkillType.PUNT -> Punt(player)
        else -> SimpleSkill2025(player, type, skill)
    }

    /**
     * The class holds no state, so every instance equals every other one, and hashCode is a
     * constant to match.
     */
    override fun equals(other: Any?): Boolean = other is SkillSettings2025
    override fun hashCode(): Int = 2025
}
