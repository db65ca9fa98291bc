/*
 * Edits an ogre's base stats in the first challenge's game and checks that StatsSelectorCollector
 * writes the new values into its five strings and that the player's current stats follow. It then
 * drives the skill value selector twice. A cancelled choice adds nothing, and a chosen Loner 4+ is
 * added to the player.
 */
package com.pelvevan

import androidx.compose.runtime.mutableStateOf
import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.rules.common.skills.Skill
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.ui.game.UiGameSnapshot
import com.pelvevan.ui.game.model.ModelRef
import com.pelvevan.ui.game.model.UiPlayerCard
import com.pelvevan.ui.game.model.UiSkillData
import com.pelvevan.ui.game.view.SkillSelectorAction
import com.pelvevan.ui.game.view.StatsSelectorCollector
import com.pelvevan.ui.game.view.showSkillValueSelector
import com.pelvevan.ui.menu.challenges.data.ChallengeFile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PlayerEditorTest {
    @Test
    fun `edited base stats show on the card and hold in the game, a skill's value is chosen and a cancelled choice adds none`() = runBlocking {
        val controller = ChallengeFile.readAll().first().start().controller
        val ogre = controller.state.homeTeam.players.first { it.number == PlayerNo(5) }
        val card = UiPlayerCard(ModelRef(ogre.id, ogre))
        // One string each for move, strength, agility, passing and armour, filled in by the
        // collector.
        val stats = List(5) { mutableStateOf("") }
        ogre.baseMove = 7
        ogre.baseAgility = 2
        ogre.basePassing = null
        StatsSelectorCollector(card, stats[0], stats[1], stats[2], stats[3], stats[4]).emit(UiGameSnapshot.of(controller))
        // Agility and armour are shown with "+", and a null passing is shown as "-".
        assertEquals(listOf("7", "${ogre.baseStrength}", "2+", "-", "${ogre.baseArmorValue}+"), stats.map { it.value })
        assertEquals(7, ogre.move)
        assertEquals(2, ogre.agility)

        val visible = mutableStateOf(false)
        val resume = mutableStateOf<((Skill<*>?) -> Unit)?>(null)
        val shown = mutableListOf<Boolean>()
        // Starts the selector action, waits until it is visible, answers through the resume
        // callback that showSkillValueSelector set, and waits for the action to end.
        suspend fun choose(value: Skill<*>?) {
            val action = SkillSelectorAction({ shown += it }, { _, _, _ -> showSkillValueSelector(visible, resume) }, card, UiSkillData(controller.rules.skillSettings.createSkill(ogre, SkillType.LONER.id()))) { skill ->
                skill?.let { ogre.skills.add(it) }
            }
            val job = launch { action() }
            // yield lets the launched action run on runBlocking's single thread until it has shown
            // the selector.
            while (!visible.value) yield()
            resume.value!!(value)
            job.join()
        }
        choose(null)
        assertNull(ogre.getSkill(SkillType.LONER))
        choose(controller.rules.skillSettings.createSkill(ogre, SkillType.LONER.idTarget(4)))
        assertEquals("Loner (4+)", ogre.getSkill(SkillType.LONER)!!.name)
        assertEquals(4, ogre.getSkill(SkillType.LONER)!!.value)
        // Each choice shows and then hides the selector, so two choices record true, false, true,
        // false.
        assertEquals(listOf(true, false, true, false), shown)
        assertEquals(false, visible.value)
        // After an answer the selector is hidden and its callback cleared.
        assertNull(resume.value)
    }
}
