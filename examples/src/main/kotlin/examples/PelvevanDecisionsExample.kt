/*
 * Plays skill decisions in the board-game engine by building a new game for each run, feeding it a
 * scripted list of actions and printing the node that asked for each one. The nested play function
 * loads the two team files and the set-up file, finds one home and one away player by number, and
 * gives them skills. It then starts the engine, optionally putting the ball in the home player's
 * hands, and sends the actions one by one. Each loop calls play once per answer, so both branches
 * start from an identical game and only the answer and the dice that follow it differ.
 */
package examples

import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.actions.Cancel
import com.pelvevan.engine.actions.Confirm
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.D8Result
import com.pelvevan.engine.actions.DBlockResult
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.MoveType
import com.pelvevan.engine.actions.MoveTypeSelected
import com.pelvevan.engine.actions.NoRerollSelected
import com.pelvevan.engine.rules.common.actions.PassType
import com.pelvevan.engine.actions.PassTypeSelected
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerActionSelected
import com.pelvevan.engine.actions.PlayerDeselected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.actions.RerollSourceSelected
import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.bb2025.skills.SimpleSkill2025
import com.pelvevan.engine.commands.SetBallCarried
import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.RerollSourceId
import com.pelvevan.engine.rules.common.actions.PlayerSpecialActionType
import com.pelvevan.engine.rules.common.actions.PlayerStandardActionType
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.serialization.AlmerexFiles

/**
 * Board-game rules engine (003_engine, 004_bb2025): the skill decisions a coach is asked, played
 * through team turns of a game of the two shipped teams with dice given as actions. Each decision
 * is played twice from the same start, once answered yes and once no, and the results differ: a
 * reroll (Pro on a chainsaw kickback), a push (Stand Firm), an armour roll (Claws), a movement
 * roll (Two Heads on a dodge, Very Long Legs on a jump) and a pass (Safe Pass on a fumble).
 */
fun main() {
    // Reads a classpath resource from the bb2025 data folder as text; the !! throws a
    // NullPointerException if the name is not on the classpath.
    fun data(name: String) = GameEngineController::class.java.getResource("/com/pelvevan/engine/bb2025/data/$name")!!.readText()
    val rules = StandardBB2025Rules()

    /**
     * A fresh game in the standard setup, home #[home] holding the ball if [ball]; [skills] are
     * given to home #[home] (Stand Firm to away #[away]); away #[away] lies prone if [prone].
     */
    fun play(title: String, home: Int, away: Int, skills: List<SkillType>, ball: Boolean, actions: (Player, Player) -> List<GameAction>, prone: Boolean = false, result: (Game, Player, Player) -> String) {
        // Each call builds its own Game from the files, so no state carries over from one run into
        // the next.
        val game = AlmerexFiles.buildGame(
            rules, AlmerexFiles.readTeamFile(data("reavers.jrt")), Coach(CoachId("home"), "Home"),
            AlmerexFiles.readTeamFile(data("marauders.jrt")), Coach(CoachId("away"), "Away"),
        )
        // The same set-up is applied to both teams.
        val setup = AlmerexFiles.readSetupFile(data("standard.jrs"))
        AlmerexFiles.applySetup(rules, game.homeTeam, setup)
        AlmerexFiles.applySetup(rules, game.awayTeam, setup)
        // first throws NoSuchElementException if no player on the team has that number.
        val player = game.homeTeam.players.first { it.number == PlayerNo(home) }
        val opponent = game.awayTeam.players.first { it.number == PlayerNo(away) }
        // The away player is made prone before the engine starts, so the engine's first node
        // already sees that state.
        if (prone) opponent.state = PlayerPitchState.PRONE
        // Skills listed in OPPONENT_SKILLS are added to the away player and all others to the home
        // player, each wrapped in a SimpleSkill2025 owned by that player; for example, STAND_FIRM
        // goes to away #7.
        skills.forEach { skill -> (if (skill in OPPONENT_SKILLS) opponent else player).let { it.skills.add(SimpleSkill2025(it, skill)) } }
        val engine = GameEngineController(game, rules)
        // SetBallCarried is passed only when ball is true: takeIf yields null otherwise,
        // listOfNotNull drops it, and start gets an empty vararg.
        engine.start(rules.rootProcedure, *listOfNotNull(SetBallCarried(game.ball, player).takeIf { ball }).toTypedArray())
        println("== $title")
        actions(player, opponent).forEach { action ->
            val asked = engine.currentNode
            engine.handleAction(action)
            println("  $asked <- $action")
        }
        // The result lambda runs only after every action has been handled, so it reports the end
        // state of that branch.
        println("  -> ${result(game, player, opponent)}; now at ${engine.currentNode}")
    }

    // This loop uses a Boolean rather than Confirm/Cancel because the answer here is a reroll
    // choice. With true, the Pro source is chosen by an id built from the player's id plus "-pro",
    // and two D6 results, 4 and 5, follow. With false, NoRerollSelected ends the choice.
    for (answer in listOf(true, false)) {
        play("Pro on a chainsaw kickback: ${if (answer) "use Pro" else "no reroll"}", 7, 7, listOf(SkillType.CHAINSAW, SkillType.PRO), false, { p, o ->
            listOf(PlayerSelected(p), PlayerActionSelected(PlayerSpecialActionType.CHAINSAW), PlayerSelected(o), D6Result(1)) +
                if (answer) listOf(RerollSourceSelected(RerollSourceId("${p.id.value}-pro")), D6Result(4), D6Result(5)) else listOf(NoRerollSelected())
        }) { g, p, o -> "${p.name} ${p.state}, ${o.name} ${o.state}, active team ${g.activeTeam?.name}" }
    }
    // After the block die of 4 and a declined reroll, the answer action is sent as the last
    // action, and the away player's square is printed.
    for (answer in listOf(Confirm, Cancel)) {
        play("Stand Firm against a push back: $answer", 7, 7, listOf(SkillType.STAND_FIRM), false, { p, o ->
            listOf(PlayerSelected(p), PlayerActionSelected(PlayerStandardActionType.BLOCK), PlayerSelected(o), DiceRollResults(DBlockResult(4)), NoRerollSelected(), answer)
        }) { _, _, o -> "${o.name} at ${o.location}" }
    }
    for (answer in listOf(Confirm, Cancel)) {
        // The armour dice 4 and 4 (total 8) come before the answer; only on Confirm is a further
        // pair, 5 and 4, supplied.
        play("Claws on an armour roll of 8: $answer", 7, 7, listOf(SkillType.CLAWS), false, { p, o ->
            listOf(PlayerSelected(p), PlayerActionSelected(PlayerStandardActionType.BLOCK), PlayerSelected(o), DiceRollResults(DBlockResult(6)), NoRerollSelected(),
                DiceRollResults(D6Result(4), D6Result(4)), answer) + if (answer == Confirm) listOf(DiceRollResults(D6Result(5), D6Result(4))) else emptyList()
        }) { _, _, o -> "${o.name} ${o.state} at ${o.location}" }
    }
    for (answer in listOf(Confirm, Cancel)) {
        // The answer is sent right after the move to (11, 6) and before the D6 of 2. Only on
        // Cancel does the script go on with a declined reroll and the dice 1 and 2.
        play("Two Heads on a dodge roll of 2: $answer", 7, 7, listOf(SkillType.TWO_HEADS), false, { p, _ ->
            listOf(PlayerSelected(p), PlayerActionSelected(PlayerStandardActionType.MOVE), PitchSquareSelected(11, 6), answer, D6Result(2)) +
                if (answer == Cancel) listOf(NoRerollSelected(), DiceRollResults(D6Result(1), D6Result(2))) else emptyList()
        }) { g, p, _ -> "${p.name} ${p.state} at ${p.location}, active team ${g.activeTeam?.name}" }
    }
    for (answer in listOf(Confirm, Cancel)) {
        // prone = true lays away #7 down for this run. After the jump to (14, 7), the answer and a
        // D6 of 4, Confirm deselects the player, while Cancel declines the reroll and gives the
        // dice 1 and 2.
        play("Very Long Legs on a jump roll of 4 over a prone player to a square two opponents mark: $answer", 7, 7, listOf(SkillType.VERY_LONG_LEGS), false, { p, _ ->
            listOf(PlayerSelected(p), PlayerActionSelected(PlayerStandardActionType.MOVE), MoveTypeSelected(MoveType.JUMP), PitchSquareSelected(14, 7), answer, D6Result(4)) +
                if (answer == Cancel) listOf(NoRerollSelected(), DiceRollResults(D6Result(1), D6Result(2))) else listOf(PlayerDeselected(p))
        }, prone = true) { g, p, _ -> "${p.name} ${p.state} at ${p.location}, active team ${g.activeTeam?.name}" }
    }
    for (answer in listOf(Confirm, Cancel)) {
        // Home #3 starts with the ball (ball = true) and passes to (10, 7) with a D6 of 1. Only on
        // Cancel is a D8 of 4 given after the answer. The result prints "nobody" when the ball has
        // no carrier.
        play("Safe Pass on a fumble: $answer", 3, 7, listOf(SkillType.SAFE_PASS), true, { p, _ ->
            listOf(PlayerSelected(p), PlayerActionSelected(PlayerStandardActionType.PASS), PassTypeSelected(PassType.STANDARD), PitchSquareSelected(10, 7),
                D6Result(1), NoRerollSelected(), answer) + if (answer == Cancel) listOf(D8Result(4)) else emptyList()
        }) { g, _, _ -> "ball held by ${g.ball.carriedBy?.name ?: "nobody"} at ${g.ball.location}, active team ${g.activeTeam?.name}" }
    }
}

/**
 * The only skill routed to the away player in play; a skill type added here is given to the
 * opponent instead of the acting player.
 */
private val OPPONENT_SKILLS = setOf(SkillType.STAND_FIRM)
