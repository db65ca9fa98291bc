package com.pelvevan.ui.game.model

import com.pelvevan.engine.rules.common.skills.Skill

/**
 * A skill that takes a value (e.g. Loner (4+)), offered in the player editor: [factory] is the
 * skill without its value, whose type makes the id for each value.
 */
data class UiSkillData(val factory: Skill<*>)
