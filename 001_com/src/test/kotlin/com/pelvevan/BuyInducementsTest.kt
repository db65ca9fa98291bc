/*
 * Tests the pre-game inducement shop on two bundled team files. Purchases made through
 * BuyInducementsViewModel are checked against the budget and the limits. buy() then yields the
 * team passed to buildGame, and the built game is checked for the hired players and the bought
 * inducements.
 */
package com.pelvevan

import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.bb2025.inducements.InducementType2025
import com.pelvevan.engine.bb2025.inducements.wizards.WizardType2025
import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.ui.game.dialogs.BuyInducementsViewModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class BuyInducementsTest {
    /**
     * Reads a team file from the test resources; the !! fails the test at once if the resource is
     * missing.
     */
    private fun teamFile(name: String) =
        AlmerexFiles.readTeamFile(AlmerexFiles::class.java.getResource("/com/pelvevan/engine/bb2025/data/$name")!!.readText())

    @Test
    fun `a star player and a mercenary bought before the game are players of the team in it, within the budget and the limits`() {
        val home = teamFile("reavers.jrt")
        val away = teamFile("marauders.jrt")
        val shop = BuyInducementsViewModel(home.team, BuyInducementsViewModel.budget(home.team, away.team))
        // The budget that budget() derives from this pair of teams is 300,000.
        assertEquals(300_000, shop.budget)

        // The first three star players on offer; which players they are depends on the team file.
        val (brakka, vessa, gorrum) = shop.starPlayers
        shop.toggleGroupItem(brakka)
        shop.toggleGroupItem(vessa)
        // With two star players chosen, a third cannot be added; vessa is then toggled off, so
        // only brakka stays.
        assertFalse(shop.canAddToGroup(shop.starPlayerGroup, gorrum), "two star players at most")
        shop.toggleGroupItem(vessa)
        val ogre = shop.mercenaryPositions.first { it.id.value == "ogre" }
        // The ogre position is already at its limit, so a lineman is hired instead.
        assertTrue(shop.isPositionLimitReached(ogre))
        val lineman = shop.mercenaryPositions.first { it.id.value == "lineman" }
        shop.addMercenary(lineman, SkillType.BLOCK.id())
        // brakka and the lineman with Block cost 130,000 each, which leaves 300,000 - 260,000 =
        // 40,000.
        assertEquals(300_000 - 130_000 - 130_000, shop.remaining)

        val game = AlmerexFiles.buildGame(StandardBB2025Rules(), home.copy(team = shop.buy()), Coach(CoachId("home"), "Home"), away, Coach(CoachId("away"), "Away"))
        // The team file's players fill the first 11 places, so the hired ones follow them,
        // numbered 12 and 13.
        val hired = game.homeTeam.players.drop(11)
        assertEquals(listOf("Brakka Stonejaw", "Mercenary Lineman + Block"), hired.map { it.name })
        assertEquals(listOf(12, 13), hired.map { it.number.value })
        assertEquals(4, hired[0].strength)
        // The mercenary carries Loner besides the bought Block, with Loner listed first.
        assertEquals(listOf(SkillType.LONER, SkillType.BLOCK), hired[1].skills.map { it.type })
        // The 40,000 left unspent shows as the team's treasury in the game.
        assertEquals(40_000, game.homeTeam.treasury)
    }

    @Test
    fun `the rule set's inducements bought before the game reach the team in it, up to their max and within the budget`() {
        val home = teamFile("reavers.jrt")
        val away = teamFile("marauders.jrt")
        // A fixed budget of 620,000 is used here instead of a derived one.
        val shop = BuyInducementsViewModel(home.team, 620_000)
        val wizard = shop.simpleInducements.single { it.type == InducementType2025.WIZARD }
        val training = shop.simpleInducements.single { it.type == InducementType2025.EXTRA_TEAM_TRAINING }
        shop.addSimple(wizard)
        // A second wizard cannot be bought even though money remains, because the limit is one.
        assertFalse(shop.canAfford(wizard), "one wizard at most")
        shop.addSimple(shop.simpleInducements.single { it.type == InducementType2025.BIASED_REFEREE })
        shop.addSimple(shop.simpleInducements.single { it.type == InducementType2025.PLAGUE_DOCTOR })
        shop.addSimple(training)
        shop.addSimple(training)
        // After the purchases 50,000 is left, which is too little for a third training.
        assertFalse(shop.canAfford(training), "50,000 left")
        assertEquals(2, shop.simpleCount(InducementType2025.EXTRA_TEAM_TRAINING))

        val game = AlmerexFiles.buildGame(StandardBB2025Rules(), home.copy(team = shop.buy()), Coach(CoachId("home"), "Home"), away, Coach(CoachId("away"), "Away"))
        // Each extra team training bought adds one reroll to the team in the game.
        assertEquals(home.team.rerolls + 2, game.homeTeam.rerolls)
        assertEquals(listOf(WizardType2025.SPORTS_WIZARD), game.homeTeam.wizards.map { it.type })
        assertEquals(listOf("Dodgy League Rep"), game.homeTeam.biasedReferees.map { it.name })
        assertEquals(listOf("Plague Doctor"), game.homeTeam.infamousCoachingStaff.map { it.name })
    }
}
