/*
 * Runs one skill value selection: it flags the selector as shown, suspends until
 * showSkillOptionsSelector returns a skill or null, clears the flag, and passes the result to
 * onNewSkill.
 */
package com.pelvevan.ui.game.view

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.rules.common.skills.Skill
import com.pelvevan.ui.game.model.ModelRef
import com.pelvevan.ui.game.model.UiPlayerCard
import com.pelvevan.ui.game.model.UiSkillData

internal class SkillSelectorAction(
    private val onValueSelectorShown: (Boolean) -> Unit,
    private val showSkillOptionsSelector: suspend (ModelRef<Player>, String, UiSkillData) -> Skill<*>?,
    private val playerData: UiPlayerCard,
    private val data: UiSkillData,
    private val onNewSkill: (Skill<*>?) -> Unit,
) {
    suspend operator fun invoke() {
        onValueSelectorShown(true)
        val selected = showSkillOptionsSelector(playerData.player, "Select value for ${data.factory.name}", data)
        onValueSelectorShown(false)
        // A null result is forwarded unchanged.
        onNewSkill(selected)
    }
}
