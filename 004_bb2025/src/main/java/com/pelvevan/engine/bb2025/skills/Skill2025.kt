package com.pelvevan.engine.bb2025.skills

import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.RerollSourceId
import com.pelvevan.engine.model.SkillId
import com.pelvevan.engine.model.SkillKeyword
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetSkillUsed
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.common.skills.Duration
import com.pelvevan.engine.rules.common.skills.RerollSource
import com.pelvevan.engine.rules.common.skills.Skill
import com.pelvevan.engine.rules.common.skills.SkillCategory
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * A BB2025 skill.
 */
interface Skill2025 : Skill<Any?>

/**
 * A skill whose rules live in the procedures that ask for it. A skill that rerolls a roll type
 * (e.g. Dodge) is a reroll source for it, once per turn; so is Pro for any single die but armour,
 * injury and casualty rolls and block dice.
 */
class SimpleSkill2025(
    val player: Player,
    override val type: SkillType,
    override val skillId: SkillId = type.id(),
) : Skill2025, RerollSource {
    /** The target of a skill such as Loner (4+), read from its id. */
    override val value: Int? = skillId.value.substringAfter('(', "").removeSuffix("+)").toIntOrNull()
    override val name: String = type.description + (value?.let { " ($it+)" } ?: "")
    override val category: SkillCategory = type.category
    override val compulsory: Boolean = false
    override val resetAt: Duration = Duration.END_OF_TURN
    override var used: Boolean = false
    override val workWithoutTackleZones: Boolean = false
    override val workWhenProne: Boolean = false
    override val keywords: List<SkillKeyword> = emptyList()

    override val rerollSourceId: RerollSourceId = RerollSourceId("${player.id.value}-${skillId.value}")
    override val rerollDescription: String = name

    override fun canReroll(state: Game, player: Player, rollType: DiceRollType): Boolean =
        player == this.player && !used &&
            (type.rerolls == rollType || type == SkillType.PRO && rollType !in PRO_EXCLUDED)

    override fun useRerollCommand(state: Game): Command = SetSkillUsed(this, true)
}

private val PRO_EXCLUDED = setOf(DiceRollType.ARMOUR, DiceRollType.INJURY, DiceRollType.CASUALTY, DiceRollType.BLOCK)
