/*
 * Builds the shared test game: the two team files and the set-up file are read from test resources
 * and turned into a game with two fixed coaches. The players can optionally be placed, and the
 * game is wrapped in a controller that each test starts itself. Properties initialise top to
 * bottom, so the files exist before the game and the game exists before the controller. snapshot
 * turns everything a command can change into one string that tests compare for equality.
 */
package com.pelvevan.engine.bb2025

import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.serialization.AlmerexFiles

/**
 * The shipped data files, a game of the two shipped teams in the standard setup (or, without
 * [setUp], in their dogouts), and a runner.
 */
class Fixture(val rules: StandardBB2025Rules = StandardBB2025Rules(), setUp: Boolean = true) {
    val homeFile = AlmerexFiles.readTeamFile(resource("reavers.jrt"))
    val awayFile = AlmerexFiles.readTeamFile(resource("marauders.jrt"))
    val homeCoach = Coach(CoachId("home"), "Home Coach")
    val awayCoach = Coach(CoachId("away"), "Away Coach")
    val setup = AlmerexFiles.readSetupFile(resource("standard.jrs"))
    /**
     * When setUp is false, the early return leaves every player where buildGame put them;
     * otherwise the same set-up file is applied to each team in turn.
     */
    val game: Game = AlmerexFiles.buildGame(rules, homeFile, homeCoach, awayFile, awayCoach).also { game ->
        if (!setUp) return@also
        AlmerexFiles.applySetup(rules, game.homeTeam, setup)
        AlmerexFiles.applySetup(rules, game.awayTeam, setup)
    }
    /**
     * Tests call start on this controller, with a root or single procedure, before they handle any
     * action.
     */
    val controller = GameEngineController(game, rules)

    val home: Team get() = game.homeTeam
    val away: Team get() = game.awayTeam
    /**
     * first throws NoSuchElementException when no player wears that number.
     */
    fun home(no: Int): Player = home.players.first { it.number == PlayerNo(no) }
    fun away(no: Int): Player = away.players.first { it.number == PlayerNo(no) }

    fun snapshot(): String = snapshot(game)

    companion object {
        /** Everything a command can change, to compare states before and after undo. */
        fun snapshot(game: Game): String = buildString {
            val home = game.homeTeam
            val away = game.awayTeam
            // One line per player, with its fields in a fixed order; the ball shows only as
            // present or absent, and skills show only by their used flags.
            game.players.forEach { append("${it.id.value}:${it.location}:${it.state}:${it.hasTackleZones}:${it.availability}:${it.strength}:${it.ball != null}:${it.skills.map { s -> s.used }}\n") }
            game.balls.forEach { append("ball:${it.location}:${it.state}:${it.carriedBy?.id}\n") }
            listOf(home, away).forEach { append("${it.id}:${it.rerolls}:${it.turnData}\n") }
            append("contexts:${game.contexts.all}\n")
            append("stack:${game.stack.all}\n")
            append("reports:${game.reports}\nturnover:${game.turnOver}:${game.activeTeam}:${game.currentBall?.id}\n")
            append("chance:${game.chanceObservations}\n")
        }

        fun resource(name: String): String =
            Fixture::class.java.getResource("/com/pelvevan/engine/bb2025/data/$name")!!.readText()
    }
}
