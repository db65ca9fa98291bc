/*
 * Plays a game from the pre-game through a touchdown and the next kick-off, supplying every die as
 * an action. The play helper feeds actions to the engine in order and prints the node that waits
 * next and the coach who owns it. setUp sends both teams' set-up actions and then the kick dice.
 * Unlike a game set up directly, the teams here are placed only through setup actions sent to the
 * engine, so they are part of the recorded action list. The starting teams are serialized before
 * any action, and the save and load at the end replay that list.
 */
package examples

import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.D8Result
import com.pelvevan.engine.actions.DBlockResult
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.EndTurn
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.NoRerollSelected
import com.pelvevan.engine.actions.PassTypeSelected
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerActionSelected
import com.pelvevan.engine.actions.PlayerDeselected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.rules.common.actions.PassType
import com.pelvevan.engine.rules.common.actions.PlayerStandardActionType
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.engine.serialization.AlmerexGameTeam
import com.pelvevan.engine.serialization.FILE_EXTENSION_GAME_FILE
import com.pelvevan.engine.serialization.SerializedTeam
import java.io.File

/**
 * Wraps two D6 results into one action, as used for the 2D6 rolls; for example, d6(3, 4) gives 3
 * and 4.
 */
private fun d6(a: Int, b: Int) = DiceRollResults(D6Result(a), D6Result(b))

/**
 * Summarizes the score, fan factors, weather, half and ball position and state, and is printed
 * after each phase and for the loaded game.
 */
private fun Game.summary() = "score ${homeTeam.name} ${homeTeam.score} - ${awayTeam.score} ${awayTeam.name}, " +
    "fans ${homeTeam.fanFactor}/${awayTeam.fanFactor}, weather $weather, half $half, ball at ${ball.location} (${ball.state})"

/**
 * Board-game rules engine, the flow of a game (003_engine, 004_bb2025): two teams from the shipped
 * team files, every die given as an action: the pre-game (fans, weather), the kick-off (both teams
 * set up from the shipped set-up file, the kick scatters, the kick-off event, the ball bounces), a
 * block whose armour roll breaks armour and is followed by the injury roll, a catcher dodging up the
 * wing, the thrower picking up the ball and passing it to the catcher, who catches it; the next
 * turn the catcher rushes into the end zone: a touchdown (1-0) and the next kick-off. Then the game
 * is saved as a .jrg file (kept at the path given as argument) and loaded by replaying its actions.
 */
fun main(args: Array<String>) {
    fun data(name: String) = GameEngineController::class.java.getResource("/com/pelvevan/engine/bb2025/data/$name")!!.readText()
    val rules = StandardBB2025Rules()
    val homeCoach = Coach(CoachId("home"), "Home")
    val awayCoach = Coach(CoachId("away"), "Away")
    val game = AlmerexFiles.buildGame(rules, AlmerexFiles.readTeamFile(data("reavers.jrt")), homeCoach, AlmerexFiles.readTeamFile(data("marauders.jrt")), awayCoach)
    val setup = AlmerexFiles.readSetupFile(data("standard.jrs"))
    // The teams are serialized before the engine starts and before set-up, so the saved file
    // starts from unplaced teams and the set-up actions recorded later place them.
    val start = AlmerexGameTeam(SerializedTeam.serialize(game.homeTeam), homeCoach) to AlmerexGameTeam(SerializedTeam.serialize(game.awayTeam), awayCoach)
    val engine = GameEngineController(game, rules)
    engine.start(rules.rootProcedure)
    fun home(no: Int) = game.homeTeam.players.first { it.number == PlayerNo(no) }
    fun away(no: Int) = game.awayTeam.players.first { it.number == PlayerNo(no) }
    fun play(title: String, vararg actions: GameAction) {
        actions.forEach { engine.handleAction(it) }
        // actionOwner may be null; the safe call then prints "null" instead of throwing.
        println("$title -> waiting at ${engine.currentNode} for ${engine.actionOwner()?.value}")
    }
    fun setUp(title: String, kicking: Boolean, target: PitchSquareSelected, scatter: D8Result, distance: D6Result, event: DiceRollResults, bounce: D8Result) {
        // kicking = true makes the home team set up first, otherwise the away team does.
        val (first, second) = if (kicking) game.homeTeam to game.awayTeam else game.awayTeam to game.homeTeam
        play("$title: ${first.name} set up", *AlmerexFiles.setupActions(rules, first, setup).toTypedArray())
        play("$title: ${second.name} set up", *AlmerexFiles.setupActions(rules, second, setup).toTypedArray())
        // Five actions are sent in one call: the target square, a D8 scatter, a D6 distance, the
        // 2D6 event and a D8 bounce.
        play("$title: kick to ${target.coordinate}, scatter, kick-off event, bounce", target, scatter, distance, event, bounce)
        println("  ${game.summary()}")
    }

    // The D3 results 2 and 3 are for the fans of each team, and 3 + 4 = 7 is the 2D6 for weather.
    play("Pre-game: fans (D3 each), weather (2D6)", DiceRollResults(D3Result(2), D3Result(3)), d6(3, 4))
    println("  ${game.summary()}")
    // With kicking = false the away team sets up first; the kick is aimed at (6, 4) with scatter
    // 5, distance 1, event 3 + 4 and bounce 7.
    setUp("Kick-off", kicking = false, PitchSquareSelected(6, 4), D8Result(5), D6Result(1), d6(3, 4), D8Result(7))

    // Destructures the list into four players: home #7, away #7, home #4 and home #3.
    val (lineman, victim, catcher, thrower) = listOf(home(7), away(7), home(4), home(3))
    // Block die 6 and no reroll, then armour 6 + 4 = 10 and injury 3 + 4 = 7.
    play("Block: ${lineman.name} on ${victim.name}, POW, armour 6+4, injury 3+4",
        PlayerSelected(lineman), PlayerActionSelected(PlayerStandardActionType.BLOCK), PlayerSelected(victim),
        DiceRollResults(DBlockResult(6)), NoRerollSelected(), d6(6, 4), d6(3, 4))
    println("  ${victim.name}: ${victim.location}, ${victim.state}")
    // The catcher moves diagonally from (10, 4) to (14, 0). The dodge D6 of 4 is given after the
    // square that needs it, and the catcher then runs on to (16, 0).
    play("Move: ${catcher.name} up the wing, dodging out of a tackle zone (D6 4)",
        PlayerSelected(catcher), PlayerActionSelected(PlayerStandardActionType.MOVE),
        PitchSquareSelected(10, 4), PitchSquareSelected(11, 3), PitchSquareSelected(12, 2), PitchSquareSelected(13, 1),
        PitchSquareSelected(14, 0), D6Result(4), PitchSquareSelected(15, 0), PitchSquareSelected(16, 0), PlayerDeselected(catcher))
    // The thrower steps to (7, 5), picks up with a 4, and passes to (16, 0), where the catcher
    // ended the previous move.
    play("Pass: ${thrower.name} picks up the ball (D6 4), passes to ${catcher.name} (D6 5), who catches it (D6 4)",
        PlayerSelected(thrower), PlayerActionSelected(PlayerStandardActionType.PASS), PitchSquareSelected(7, 6), PitchSquareSelected(7, 5),
        D6Result(4), PassTypeSelected(PassType.STANDARD), PitchSquareSelected(16, 0), D6Result(5), D6Result(4))
    println("  ${catcher.name} holds the ball: ${catcher.hasBall()}")
    // Two EndTurn actions are sent in a row, one after the other.
    play("End of turns", EndTurn, EndTurn)
    // Nine squares, x = 17 to 25 on row 0, then a D6 of 3 for the last one.
    play("Touchdown: ${catcher.name} runs into the end zone, rushing the last square (D6 3)",
        PlayerSelected(catcher), PlayerActionSelected(PlayerStandardActionType.MOVE),
        *(17..25).map { PitchSquareSelected(it, 0) }.toTypedArray(), D6Result(3))
    println("  ${game.summary()}")
    // With kicking = true the home team sets up first this time.
    setUp("Next kick-off", kicking = true, PitchSquareSelected(19, 4), D8Result(7), D6Result(1), d6(1, 3), D8Result(5))
    game.reports.forEach { println("report: $it") }

    // Keeps the file at the argument's path, or uses a temporary file that is deleted at the end.
    val file = args.firstOrNull()?.let(::File) ?: File.createTempFile("pelvevan-flow", ".$FILE_EXTENSION_GAME_FILE")
    file.writeText(AlmerexFiles.writeGameFile(AlmerexFiles.createGameFile(rules, start.first, start.second, engine.actions)))
    val loaded = AlmerexFiles.loadGame(AlmerexFiles.readGameFile(file.readText()))
    // The summary extension works on the loaded state too, so both games print the same fields.
    println("loaded ${file.name}: ${loaded.actions.size} actions, ${loaded.state.summary()}, waiting at ${loaded.currentNode}")
    if (args.isEmpty()) file.delete()
}
