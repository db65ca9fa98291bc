package com.pelvevan.ui.game.model

import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * A skill that takes a value (e.g. Loner (4+)), offered in the player editor: [factory] makes its
 * ids, one for each value.
 */
data class UiSkillData(val factory: SkillType)
