/*
 * Builds a saved game from the shipped teams and replays it. writeSampleGame drives a
 * GameEngineController through a move, a block and an end of turn, then writes the engine's
 * actions to a game file. The tests read that file back through GameReplay, ReplayScreenModel and
 * UiGameSnapshot. The first test steps through the replay and checks the error shown for a file
 * that is no game file. The second changes the loaded state directly and checks the status texts
 * and the pitch details.
 */
package com.pelvevan.ui.menu

import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.actions.DBlockResult
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.EndTurn
import com.pelvevan.engine.actions.NoRerollSelected
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerActionSelected
import com.pelvevan.engine.actions.PlayerDeselected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.actions.PlayerStandardActionType
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.engine.serialization.AlmerexGameTeam
import com.pelvevan.engine.serialization.SerializedTeam
import com.pelvevan.engine.rules.common.tables.Weather
import com.pelvevan.ui.game.UiGameSnapshot
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.game.viewmodel.PitchDetails
import com.pelvevan.ui.game.viewmodel.PitchViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Saves a game of the shipped teams as the engine example does: #4 of the home team moves to 8,5,
 * #7 blocks the away #7, the turn ends.
 */
fun writeSampleGame(file: File) {
    // A resource missing from the class path fails at once on the non-null assertion.
    fun data(name: String) = GameEngineController::class.java.getResource("/com/pelvevan/engine/bb2025/data/$name")!!.readText()
    val rules = StandardBB2025Rules()
    val homeCoach = Coach(CoachId("home"), "Home")
    val awayCoach = Coach(CoachId("away"), "Away")
    val game = AlmerexFiles.buildGame(rules, AlmerexFiles.readTeamFile(data("reavers.jrt")), homeCoach, AlmerexFiles.readTeamFile(data("marauders.jrt")), awayCoach)
    val setup = AlmerexFiles.readSetupFile(data("standard.jrs"))
    // Both teams take the same set-up file.
    AlmerexFiles.applySetup(rules, game.homeTeam, setup)
    AlmerexFiles.applySetup(rules, game.awayTeam, setup)
    // The teams are serialized after the set-up is applied, so the written teams are in that
    // state.
    val home = AlmerexGameTeam(SerializedTeam.serialize(game.homeTeam), homeCoach)
    val away = AlmerexGameTeam(SerializedTeam.serialize(game.awayTeam), awayCoach)
    val engine = GameEngineController(game, rules)
    engine.start(rules.rootProcedure)
    val catcher = game.homeTeam.players.first { it.number == PlayerNo(4) }
    val blitzer = game.homeTeam.players.first { it.number == PlayerNo(7) }
    val target = game.awayTeam.players.first { it.number == PlayerNo(7) }
    // Ten actions in all: four for #4's move and six for the block and end of turn; the replay
    // test counts on this total.
    listOf(
        PlayerSelected(catcher), PlayerActionSelected(PlayerStandardActionType.MOVE), PitchSquareSelected(8, 5), PlayerDeselected(catcher),
        PlayerSelected(blitzer), PlayerActionSelected(PlayerStandardActionType.BLOCK), PlayerSelected(target),
        DiceRollResults(DBlockResult(3)), NoRerollSelected(), EndTurn,
    ).forEach { engine.handleAction(it) }
    // engine.actions holds every action handled, since none was undone.
    file.writeText(AlmerexFiles.writeGameFile(AlmerexFiles.createGameFile(rules, home, away, engine.actions)))
}

class ReplayTest {
    @Test
    fun `a saved game steps forward and back through its actions and a file that is no game file is refused`(@TempDir directory: Path) {
        val saved = directory.resolve("game.jrg").toFile().also(::writeSampleGame)
        val replay = GameReplay(AlmerexFiles.readGameFile(saved.readText()))
        // This re-reads the snapshot on each call, so it reports the position at the current step.
        fun catcher() = replay.snapshot.value.players.single { it.isHomeTeam && it.number == 4 }.coordinate
        assertEquals(10, replay.totalSteps)
        val start = catcher()
        // Three steps apply select, action and square, so #4 has moved to 8,5.
        repeat(3) { replay.forward() }
        assertEquals(PitchCoordinate(8, 5), catcher())
        // Stepping back to two actions removes the square, so #4 stands where it started.
        replay.back()
        assertEquals(2, replay.step.value)
        assertEquals(start, catcher())

        val model = ReplayScreenModel(MenuViewModel("")).loadFileModel
        model.load(saved)
        assertNull(model.fileError.value)
        val notes = directory.resolve("notes.jrg").toFile().apply { writeText("no game") }
        model.load(notes)
        // The expected text comes from the reader itself, so the test does not depend on its
        // wording.
        val expected = runCatching { AlmerexFiles.readGameFile("no game") }.exceptionOrNull()?.message
        assertNotNull(expected)
        assertEquals(expected, model.fileError.value)
    }

    @Test
    fun `the pitch and status show the engine's score, weather and fans`(@TempDir directory: Path) {
        val saved = directory.resolve("game.jrg").toFile().also(::writeSampleGame)
        val controller = AlmerexFiles.loadGame(AlmerexFiles.readGameFile(saved.readText()))
        // These values are set on the state directly rather than through actions.
        controller.state.weather = Weather.BLIZZARD
        controller.state.homeTeam.score = 2
        controller.state.awayTeam.fanFactor = 5
        val snapshot = UiGameSnapshot.of(controller)
        assertEquals(2, snapshot.homeScore)
        // The away score stays 0 from the saved game.
        assertTrue(snapshot.gameStatusText.startsWith("${snapshot.homeTeamName} 2 - 0"), snapshot.gameStatusText)
        assertTrue(snapshot.statusText.endsWith("Blizzard - fans 0 : 5"), snapshot.statusText)
        assertEquals(PitchDetails.BLIZZARD, runBlocking { PitchViewModel(controller.rules, flowOf(snapshot)).observePitchDetails().first() })
    }
}
