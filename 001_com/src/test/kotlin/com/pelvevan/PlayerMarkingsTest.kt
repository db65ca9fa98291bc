/*
 * Checks the marking text the pitch shows for the ogre: markings derived from its skills, a coach
 * override saved and loaded through PlayerMarkingsStore, and an empty marking when markings are
 * disabled. The store writes to a temporary home folder, and the test saves the defaults back at
 * the end.
 */
package com.pelvevan

import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.ui.game.UiGameSnapshot
import com.pelvevan.ui.markings.PlayerMarkingsSettings
import com.pelvevan.ui.markings.PlayerMarkingsStore
import com.pelvevan.ui.menu.challenges.data.ChallengeFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class PlayerMarkingsTest {
    init {
        // A new folder each run: the user state of an earlier run is not read again.
        System.setProperty("pelvevan.home", Files.createTempDirectory(Path.of("target"), "pelvevan-home").toString())
    }

    @Test
    fun `the pitch shows a player's skill markings, an added skill's, and the coach's own marking once saved and read again`() {
        val controller = ChallengeFile.readAll().first().start().controller
        val ogre = controller.state.homeTeam.players.first { it.number == PlayerNo(5) }
        // Builds a new snapshot on each call, so it reflects the latest changes to the player and
        // the store.
        fun shown() = UiGameSnapshot.of(controller).players.first { it.id == ogre.id }.marking
        assertEquals("M", shown())

        ogre.skills.add(controller.rules.skillSettings.createSkill(ogre, SkillType.BLOCK.id()))
        // Adding Block puts "B" in front of the "M" already shown.
        assertEquals("BM", shown())

        PlayerMarkingsStore.save(PlayerMarkingsSettings(playerOverrides = mapOf(ogre.id to "BOSS")))
        assertEquals("BOSS", PlayerMarkingsStore.load().playerOverrides[ogre.id])
        assertEquals("BOSS", shown())
        PlayerMarkingsStore.save(PlayerMarkingsSettings(enabled = false))
        assertEquals("", shown())
        // Saving the defaults last means later reads in this folder start from them.
        PlayerMarkingsStore.save(PlayerMarkingsSettings())
    }
}
