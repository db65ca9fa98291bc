package com.pelvevan.engine.bb2025

import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerActionSelected
import com.pelvevan.engine.actions.PlayerDeselected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.actions.PlayerStandardActionType
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.engine.serialization.AlmerexGameTeam
import com.pelvevan.engine.serialization.SerializedTeam
import com.pelvevan.engine.serialization.createTeamFile
import kotlin.test.Test
import kotlin.test.assertEquals

class GameFilesTest {
    @Test
    fun gameFromTwoTeamFilesIsSavedAndLoaded() {
        val f = Fixture()
        val startHome = AlmerexGameTeam(SerializedTeam.serialize(f.home), f.homeCoach)
        val startAway = AlmerexGameTeam(SerializedTeam.serialize(f.away), f.awayCoach)
        f.controller.start(f.rules.rootProcedure)
        val mover = f.home(4)
        val from = mover.coordinates
        listOf(
            PlayerSelected(mover), PlayerActionSelected(PlayerStandardActionType.MOVE),
            PitchSquareSelected(from.x - 1, from.y), PitchSquareSelected(from.x - 2, from.y), PlayerDeselected(mover),
        ).forEach { f.controller.handleAction(it) }

        val text = AlmerexFiles.writeGameFile(AlmerexFiles.createGameFile(f.rules, startHome, startAway, f.controller.actions))
        val loaded = AlmerexFiles.loadGame(AlmerexFiles.readGameFile(text))

        assertEquals(f.rules, loaded.rules)
        assertEquals(5, loaded.actions.size)
        assertEquals(PitchCoordinate(from.x - 2, from.y), loaded.state.getPlayerById(mover.id).location)
        assertEquals(f.home.turnData, loaded.state.homeTeam.turnData)
        assertEquals(f.snapshot(), Fixture.snapshot(loaded.state))
    }

    @Test
    fun rosterSetupAndTeamFilesAreWrittenAndRead() {
        val f = Fixture()
        val roster = AlmerexFiles.readRosterFile(Fixture.resource("human.jrr"))
        assertEquals(roster, AlmerexFiles.readRosterFile(AlmerexFiles.writeRosterFile(roster)))
        assertEquals(f.homeFile.roster, roster.roster)

        val setup = AlmerexFiles.readSetupFile(Fixture.resource("standard.jrs"))
        assertEquals(setup, AlmerexFiles.readSetupFile(AlmerexFiles.writeSetupFile(setup)))
        assertEquals(11, setup.formation.size)

        f.home.wizards.add(com.pelvevan.engine.bb2025.inducements.wizards.SportsWizard(f.home))
        val teamFile = f.home.createTeamFile()
        val back = AlmerexFiles.readTeamFile(AlmerexFiles.writeTeamFile(teamFile))
        assertEquals(teamFile, back.copy(team = back.team.copy(wizards = teamFile.team.wizards)))
        assertEquals(listOf("home-0-SportsWizard-fireball", "home-0-SportsWizard-zap"), back.team.wizards.single().spells.map { it.id.value })
        val rebuilt = SerializedTeam.deserialize(f.rules, back.team, f.homeCoach)
        assertEquals(f.home(3).coordinates, rebuilt.players.first { it.id == f.home(3).id }.location)
        assertEquals(listOf("pass", "sure_hands", "punt"), rebuilt.players.first { it.id == f.home(3).id }.skills.map { it.skillId.value })
    }
}
