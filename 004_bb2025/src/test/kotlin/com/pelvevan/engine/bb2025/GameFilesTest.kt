/*
 * Checks that AlmerexFiles and the shared json configuration round-trip the engine's files. These
 * are a game file built from the starting teams plus the recorded actions, the rule sets and a
 * team-actions object, and the roster, set-up and team files. Most checks write to text, read it
 * back and compare with equals; the game check instead loads the file and compares the loaded
 * state's snapshot with the live fixture's. The set-up test also checks which violations
 * applySetup returns for a formation that breaks several rules at once.
 */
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
import com.pelvevan.engine.bb2025.inducements.effects.DiscardedBananaSkinCard
import com.pelvevan.engine.rules.builder.UndoActionBehavior
import com.pelvevan.engine.rules.common.actions.TeamActions
import com.pelvevan.engine.serialization.AlmerexConfiguration
import com.pelvevan.engine.serialization.AlmerexSerialization
import kotlinx.serialization.PolymorphicSerializer
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.rules.common.MissingPlayersOnLoS
import com.pelvevan.engine.rules.common.OwnHalf
import com.pelvevan.engine.rules.common.TeamCaptainNotOnPitch
import com.pelvevan.engine.rules.common.TooManyPlayersInWideZone
import com.pelvevan.engine.rules.common.WrongAmountOfPlayersOnPitch
import com.pelvevan.engine.serialization.RelativeCoordinate
import kotlin.test.Test
import kotlin.test.assertEquals

class GameFilesTest {
    @Test
    fun gameFromTwoTeamFilesIsSavedAndLoaded() {
        val f = Fixture()
        // The teams are serialized before start and before any move, so the game file stores the
        // starting position and the move exists only as recorded actions.
        val startHome = AlmerexGameTeam(SerializedTeam.serialize(f.home), f.homeCoach)
        val startAway = AlmerexGameTeam(SerializedTeam.serialize(f.away), f.awayCoach)
        f.controller.start(f.rules.rootProcedure)
        val mover = f.home(4)
        val from = mover.coordinates
        // Five actions: select player 4, choose Move, step one square toward lower x twice, then
        // deselect; a player starting at (x, y) ends on (x - 2, y).
        listOf(
            PlayerSelected(mover), PlayerActionSelected(PlayerStandardActionType.MOVE),
            PitchSquareSelected(from.x - 1, from.y), PitchSquareSelected(from.x - 2, from.y), PlayerDeselected(mover),
        ).forEach { f.controller.handleAction(it) }

        // controller.actions holds every handled action in order, and the game file pairs them
        // with the starting teams.
        val text = AlmerexFiles.writeGameFile(AlmerexFiles.createGameFile(f.rules, startHome, startAway, f.controller.actions))
        val loaded = AlmerexFiles.loadGame(AlmerexFiles.readGameFile(text))

        assertEquals(f.rules, loaded.rules)
        assertEquals(5, loaded.actions.size)
        assertEquals(PitchCoordinate(from.x - 2, from.y), loaded.state.getPlayerById(mover.id).location)
        assertEquals(f.home.turnData, loaded.state.homeTeam.turnData)
        // The snapshot covers players, balls, rerolls, contexts, stack and reports, so this
        // equality catches any difference the narrower checks above miss.
        assertEquals(f.snapshot(), Fixture.snapshot(loaded.state))
    }

    @Test
    fun ruleSetsAndTheirTeamActionsAreSerialized() {
        val json = AlmerexSerialization.json
        // Two rule classes with different undo settings, so both the concrete class and the
        // setting must come back through the configuration.
        listOf(StandardBB2025Rules(UndoActionBehavior.ONLY_NON_RANDOM_ACTIONS), BB7Rules2025(UndoActionBehavior.NOT_ALLOWED)).forEach { rules ->
            val back = json.decodeFromString(AlmerexConfiguration.serializer(), json.encodeToString(AlmerexConfiguration.serializer(), AlmerexConfiguration(rules))).rules
            assertEquals(rules::class, back::class)
            assertEquals(rules.undoActionBehavior, back.undoActionBehavior)
        }
        // TeamActions goes through its polymorphic serializer; a pass limit of 1 per turn after
        // decoding shows the TeamActions2025 values came back.
        val actions = json.decodeFromString(PolymorphicSerializer(TeamActions::class), json.encodeToString(PolymorphicSerializer(TeamActions::class), TeamActions2025()))
        assertEquals(1, actions.pass.maximumUsesPerTurn)
    }

    @Test
    fun rosterSetupAndTeamFilesAreWrittenAndRead() {
        val f = Fixture()
        val roster = AlmerexFiles.readRosterFile(Fixture.resource("human.jrr"))
        assertEquals(roster, AlmerexFiles.readRosterFile(AlmerexFiles.writeRosterFile(roster)))
        // The shipped roster file matches the roster embedded in the home team file.
        assertEquals(f.homeFile.roster, roster.roster)

        val setup = AlmerexFiles.readSetupFile(Fixture.resource("standard.jrs"))
        assertEquals(setup, AlmerexFiles.readSetupFile(AlmerexFiles.writeSetupFile(setup)))
        assertEquals(11, setup.formation.size)
        // On a fresh fixture, the shipped 11-player formation breaks no rule for the away team, so
        // applySetup returns an empty list.
        assertEquals(emptyList(), AlmerexFiles.applySetup(f.rules, f.away, setup))

        // a setup that breaks the rules: three in the top wide zone, one over the line, the
        // captain and the line of scrimmage left out
        val bad = setup.copy(formation = mapOf(
            PlayerNo(1) to RelativeCoordinate(0, 1), PlayerNo(3) to RelativeCoordinate(1, 1), PlayerNo(4) to RelativeCoordinate(2, 1),
            PlayerNo(5) to RelativeCoordinate(7, -1),
        ))
        // A second fixture with all of its home players moved to the dogout as reserves, so the
        // bad formation starts from an empty pitch and f stays usable below.
        val g = Fixture()
        g.home.players.forEach { it.location = Dogout; it.state = PlayerDogoutState.RESERVE }
        // Violations are listed in the order applySetup reports them. Player 5, the entry with y
        // -1, is outside its own half. The four entries give the 4 against 11. Players 1, 3 and 4
        // share y 1. Player 2, the captain, has no square.
        assertEquals(
            listOf(
                OwnHalf(listOf(g.home(5))), WrongAmountOfPlayersOnPitch(11, 4), TooManyPlayersInWideZone(true, 3, 2),
                MissingPlayersOnLoS(0, 3), TeamCaptainNotOnPitch(listOf(g.home(2).id)),
            ),
            AlmerexFiles.applySetup(g.rules, g.home, bad),
        )

        // A wizard and a used special play card are added so that the team file must carry both
        // lists.
        f.home.wizards.add(com.pelvevan.engine.bb2025.inducements.wizards.SportsWizard(f.home))
        f.home.specialPlayCards.add(DiscardedBananaSkinCard(f.home.id).also { it.used = true })
        val teamFile = f.home.createTeamFile()
        val back = AlmerexFiles.readTeamFile(AlmerexFiles.writeTeamFile(teamFile))
        // Wizards and cards are copied from the written file into the read one before comparing,
        // so this equality checks every other field; the next two lines check those two lists by
        // id and used flag.
        assertEquals(teamFile, back.copy(team = back.team.copy(wizards = teamFile.team.wizards, specialPlayCards = teamFile.team.specialPlayCards)))
        assertEquals(listOf("reavers-discarded-banana-skin" to true), back.team.specialPlayCards.map { it.id.value to it.used })
        // The single wizard comes back with two spells, whose ids appear in this order.
        assertEquals(listOf("home-0-SportsWizard-fireball", "home-0-SportsWizard-zap"), back.team.wizards.single().spells.map { it.id.value })
        // deserialize rebuilds a Team for these rules; player 3 keeps its square and its three
        // skills, in order.
        val rebuilt = SerializedTeam.deserialize(f.rules, back.team, f.homeCoach)
        assertEquals(f.home(3).coordinates, rebuilt.players.first { it.id == f.home(3).id }.location)
        assertEquals(listOf("pass", "sure_hands", "punt"), rebuilt.players.first { it.id == f.home(3).id }.skills.map { it.skillId.value })
    }
}
