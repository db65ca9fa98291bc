/*
 * Models a skill owned by one player that offers a PUNT special action. The engine asks
 * isActionAvailable whether to offer it, and that check combines the player's position, the active
 * team's remaining PUNT allowance for the turn, and this skill's own flags.
 */
package com.pelvevan.engine.bb2025.skills

import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.SkillId
import com.pelvevan.engine.model.SkillKeyword
import com.pelvevan.engine.model.isSkillAvailable
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.actions.PlayerSpecialActionType
import com.pelvevan.engine.rules.common.skills.Duration
import com.pelvevan.engine.rules.common.skills.SkillCategory
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.rules.common.skills.SpecialActionProvider

class Punt(
    val player: Player,
    override val category: SkillCategory = SkillCategory.PASSING,
    val expiresAt: Duration = Duration.PERMANENT
) : Skill2025, SpecialActionProvider {
    override val type: SkillType = SkillType.PUNT
    override val value: Unit? = null
    override val skillId: SkillId = type.id()
    override val name: String = type.description
    override val compulsory: Boolean = false
    override val resetAt: Duration = Duration.PERMANENT
    override var used: Boolean = false
    override val workWithoutTackleZones: Boolean = true
    override val workWhenProne: Boolean = true
    override val specialAction: PlayerSpecialActionType = PlayerSpecialActionType.PUNT
    /**
     * This is separate from used, and once it is set isActionAvailable returns false even if the
     * team still has PUNT actions left.
     */
    override var isSpecialActionUsed: Boolean = false
    override val keywords: List<SkillKeyword> = listOf(SkillKeyword.ACTIVE)
    override fun isActionAvailable(state: Game, rules: Rules): Boolean {
        // The position check comes first, so an off-pitch player gets false without the active
        // team ever being looked up.
        if (!player.location.isOnPitch(rules)) return false
        // A missing entry counts as zero, so a turn with no PUNT allowance never offers the
        // action; activeTeamOrThrow needs an active team to exist.
        val actionsAvailable = state.activeTeamOrThrow().turnData.availableSpecialActions[specialAction] ?: 0
        return player.isSkillAvailable(type) && !isSpecialActionUsed && actionsAvailable > 0
    }
}
