/*
 * Drives one game through the engine action by action, undoes an action, finishes the turn, and
 * then saves and reloads the game. Both teams are built from the team files and set up in the
 * standard formation. They are serialized before the engine starts, so the saved file pairs that
 * starting position with every action the engine has recorded. Loading the file rebuilds a game
 * from it, and the script prints the target's square and the active team from the loaded state to
 * compare with the live game.
 */
package examples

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
import com.pelvevan.engine.rules.common.actions.PlayerStandardActionType
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.engine.serialization.AlmerexGameTeam
import com.pelvevan.engine.serialization.FILE_EXTENSION_GAME_FILE
import com.pelvevan.engine.serialization.SerializedTeam
import java.io.File

/**
 * Board-game rules engine (003_engine, 004_bb2025): a game of the two shipped team files in the
 * shipped setup, driven action by action through the runner as the client does: a move, a block
 * with its dice, an undo, the end of the turn; then the game is saved as a .jrg file and loaded.
 */
fun main(args: Array<String>) {
    // Throws a NullPointerException if the named resource is missing from the classpath.
    fun data(name: String) = GameEngineController::class.java.getResource("/com/pelvevan/engine/bb2025/data/$name")!!.readText()
    val rules = StandardBB2025Rules()
    val homeCoach = Coach(CoachId("home"), "Home")
    val awayCoach = Coach(CoachId("away"), "Away")
    val game = AlmerexFiles.buildGame(rules, AlmerexFiles.readTeamFile(data("reavers.jrt")), homeCoach, AlmerexFiles.readTeamFile(data("marauders.jrt")), awayCoach)
    val setup = AlmerexFiles.readSetupFile(data("standard.jrs"))
    AlmerexFiles.applySetup(rules, game.homeTeam, setup)
    AlmerexFiles.applySetup(rules, game.awayTeam, setup)
    // The snapshot is taken after set-up but before the engine runs any action; createGameFile
    // later pairs it with engine.actions, so a snapshot taken later would not match the recorded
    // actions.
    val start = AlmerexGameTeam(SerializedTeam.serialize(game.homeTeam), homeCoach) to AlmerexGameTeam(SerializedTeam.serialize(game.awayTeam), awayCoach)

    val engine = GameEngineController(game, rules)
    // Started with no extra commands, so no player holds the ball at the start.
    engine.start(rules.rootProcedure)
    val catcher = game.homeTeam.players.first { it.number == PlayerNo(4) }
    val blitzer = game.homeTeam.players.first { it.number == PlayerNo(7) }
    val target = game.awayTeam.players.first { it.number == PlayerNo(7) }
    // Home #4 moves to (8, 5) and is deselected, then home #7 blocks away #7 with a block die of 3
    // and declines the reroll.
    val actions = listOf(
        PlayerSelected(catcher), PlayerActionSelected(PlayerStandardActionType.MOVE), PitchSquareSelected(8, 5), PlayerDeselected(catcher),
        PlayerSelected(blitzer), PlayerActionSelected(PlayerStandardActionType.BLOCK), PlayerSelected(target),
        DiceRollResults(DBlockResult(3)), NoRerollSelected(),
    )
    actions.forEach { action ->
        val delta = engine.handleAction(action)
        println("${delta.id.value}: $action -> ${delta.steps.size} steps, now at ${engine.currentNode}")
    }
    println("${target.name} pushed to ${target.location}, ${target.state}")
    // After undo the target's square and the waiting node are printed again, and NoRerollSelected,
    // the last action in the list, is then given once more so that EndTurn follows a finished
    // block.
    engine.undo()
    println("undone: ${target.name} at ${target.location}; waiting at ${engine.currentNode}")
    engine.handleAction(NoRerollSelected())
    engine.handleAction(EndTurn)
    println("active team: ${game.activeTeam?.name}")
    game.reports.forEach { println("report: $it") }

    // With a path argument the file is kept there; otherwise a temporary file with the game-file
    // extension is used and deleted at the end.
    val file = args.firstOrNull()?.let(::File) ?: File.createTempFile("pelvevan-game", ".$FILE_EXTENSION_GAME_FILE")
    file.writeText(AlmerexFiles.writeGameFile(AlmerexFiles.createGameFile(rules, start.first, start.second, engine.actions)))
    val loaded = AlmerexFiles.loadGame(AlmerexFiles.readGameFile(file.readText()))
    // The target is looked up by id in the loaded state, because the loaded game holds its own
    // player objects.
    println("loaded ${file.name}: ${loaded.actions.size} actions, ${target.name} at ${loaded.state.getPlayerById(target.id).location}, active team ${loaded.state.activeTeam?.name}")
    if (args.isEmpty()) file.delete()
}
