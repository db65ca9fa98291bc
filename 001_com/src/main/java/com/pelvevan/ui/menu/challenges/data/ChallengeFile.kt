package com.pelvevan.ui.menu.challenges.data

import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.bb2025.challenge.modifier.BlockDiceRequired
import com.pelvevan.engine.bb2025.challenge.modifier.DefensiveAssistsRequired
import com.pelvevan.engine.bb2025.challenge.modifier.OffensiveAssistsRequired
import com.pelvevan.engine.bb2025.challenge.modifier.PerformedByPlayer
import com.pelvevan.engine.bb2025.challenge.modifier.PerformedByTeam
import com.pelvevan.engine.challenge.Challenge
import com.pelvevan.engine.challenge.ChallengeCategory
import com.pelvevan.engine.challenge.GoalStatus
import com.pelvevan.engine.model.ChallengeId
import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.builder.GameType
import com.pelvevan.engine.rules.builder.GameVersion
import com.pelvevan.engine.serialization.AlmerexFiles
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * A shipped challenge (`challenges/challenges.json`): the two teams and the setup of the engine's
 * data files, the squares some players are moved to from it, and the goal of the home team's turn
 * (done by the player with shirt [player], on at least [blockDice] block dice, with the assists).
 */
@Serializable
data class ChallengeFile(
    val id: String,
    val description: String,
    val category: ChallengeCategory,
    val gameVersion: GameVersion,
    val gameType: GameType,
    val homeTeam: String,
    val awayTeam: String,
    val setup: String,
    val moves: Map<String, List<Int>> = emptyMap(),
    val player: Int? = null,
    val blockDice: Int? = null,
    val offensiveAssists: Int? = null,
    val defensiveAssists: Int? = null,
) {
    companion object {
        private const val DATA = "/com/pelvevan/engine/bb2025/data/"

        fun readAll(): List<ChallengeFile> {
            val text = ChallengeFile::class.java.getResource("/challenges/challenges.json")!!.readText()
            return Json.decodeFromString(ListSerializer(serializer()), text)
        }

        private fun engineFile(name: String): String = AlmerexFiles::class.java.getResource(DATA + name)!!.readText()
    }

    /**
     * The challenge as the list shows it, before a game is built; its goal is bound to the players
     * of [game].
     */
    fun challenge(game: Game? = null): Challenge {
        val home = game?.homeTeam
        val modifiers = if (home == null) emptyList() else listOfNotNull(
            PerformedByTeam(home),
            player?.let { no -> PerformedByPlayer(home.players.first { it.number == PlayerNo(no) }) },
            blockDice?.let(::BlockDiceRequired),
            offensiveAssists?.let(::OffensiveAssistsRequired),
            defensiveAssists?.let(::DefensiveAssistsRequired),
        )
        return Challenge(ChallengeId(id), description, modifiers, category, gameVersion, gameType)
    }

    /**
     * The start position: the teams in the setup, the moved players on their squares, the game at
     * the home team's turn.
     */
    fun start(): ChallengeGame {
        val rules = StandardBB2025Rules()
        val game = AlmerexFiles.buildGame(
            rules,
            AlmerexFiles.readTeamFile(engineFile(homeTeam)), Coach(CoachId("home"), "Home Coach"),
            AlmerexFiles.readTeamFile(engineFile(awayTeam)), Coach(CoachId("away"), "Away Coach"),
        )
        val formation = AlmerexFiles.readSetupFile(engineFile(setup))
        AlmerexFiles.applySetup(rules, game.homeTeam, formation)
        AlmerexFiles.applySetup(rules, game.awayTeam, formation)
        moves.forEach { (who, square) ->
            val (side, no) = who.split(":")
            val team = if (side == "home") game.homeTeam else game.awayTeam
            team.players.first { it.number == PlayerNo(no.toInt()) }.location = PitchCoordinate(square[0], square[1])
        }
        val challenge = challenge(game)
        challenge.initialize(game)
        val controller = GameEngineController(game, rules)
        controller.start(rules.rootProcedure)
        return ChallengeGame(challenge, controller)
    }
}

/**
 * A challenge being played: each action goes to the engine and its result to the goal. It ends
 * when the goal is met or failed, or when the home team's turn is over.
 */
class ChallengeGame(val challenge: Challenge, val controller: GameEngineController) {
    val game: Game get() = controller.state

    fun handleAction(action: GameAction): GoalStatus = challenge.handleDelta(game, controller.handleAction(action))

    val isOver: Boolean get() = challenge.status != GoalStatus.IN_PROGRESS || game.activeTeam != game.homeTeam
}
