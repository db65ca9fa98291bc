/*
 * Imports a team by id from two stubbed sites and checks that it can play. Before each test both
 * stubs start, and the fumbbl.api and tourplay.api system properties point at their ports;
 * afterwards both stubs stop. playable writes the imported team out as a team file, reads it back,
 * builds a game against the shipped reavers team and returns the imported side, which is the home
 * team. The test checks the name, the players with their gained skills and a position's move, and
 * it checks that an unknown id fails.
 */
package com.pelvevan.ui.menu.components

import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.engine.serialization.AlmerexTeamFile
import kotlinx.coroutines.runBlocking
import stubs.fumbbl.FumbblStub
import stubs.tourplay.TourPlayStub
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class TeamImportTest {
    private val fumbbl = FumbblStub()
    private val tourPlay = TourPlayStub()

    @BeforeTest
    fun start() {
        // start returns the stub's port, which goes into the address the import code reads.
        System.setProperty("fumbbl.api", "http://127.0.0.1:${fumbbl.start()}/api")
        System.setProperty("tourplay.api", "http://127.0.0.1:${tourPlay.start()}/api")
    }

    @AfterTest
    fun stop() {
        fumbbl.stop()
        tourPlay.stop()
    }

    /** The imported team plays a game against a shipped one, written and read back as a .jrt. */
    private fun playable(file: AlmerexTeamFile) = AlmerexFiles.readTeamFile(AlmerexFiles.writeTeamFile(file)).let { imported ->
        val rules = StandardBB2025Rules()
        val reavers = AlmerexFiles.readTeamFile(GameEngineController::class.java.getResource("/com/pelvevan/engine/bb2025/data/reavers.jrt")!!.readText())
        AlmerexFiles.buildGame(rules, imported, Coach(CoachId("home"), "Home"), reavers, Coach(CoachId("away"), "Away")).homeTeam
    }

    @Test
    fun `a team imported by id from each site plays with its positions and gained skills, an unknown id fails`() = runBlocking {
        // 1001 and 2001 are the ids the stubs answer.
        val fumbblTeam = playable(importFumbblTeam(1001))
        assertEquals("Naggaroth Nightmares", fumbblTeam.name)
        assertEquals(listOf("Varkith" to listOf(SkillType.BLOCK), "Sylveth" to emptyList()), fumbblTeam.players.map { p -> p.name to p.skills.map { it.type } })
        // The first player's position has a move of 7.
        assertEquals(7, fumbblTeam.players.first().position.move)

        val tourPlayTeam = playable(importTourPlayTeam(2001))
        assertEquals("Naggaroth Nightmares", tourPlayTeam.name)
        assertEquals(listOf(SkillType.BLOCK, SkillType.DODGE), tourPlayTeam.players.first { it.name == "Varkith" }.skills.map { it.type })

        // Neither stub knows 999, so each import throws.
        assertFailsWith<Exception> { importFumbblTeam(999) }
        assertFailsWith<Exception> { importTourPlayTeam(999) }
        // The last expression of runBlocking is its result; Unit keeps the test returning Unit.
        Unit
    }
}
