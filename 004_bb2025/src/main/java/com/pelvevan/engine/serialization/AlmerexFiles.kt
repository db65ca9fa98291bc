package com.pelvevan.engine.serialization

import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.actions.EndTurn
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.common.AbstractRules
import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.SetupRule
import com.pelvevan.engine.utils.InvalidGameStateException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * A team of a saved game with the coach who played it.
 */
@Serializable
data class AlmerexGameTeam(
    val team: SerializedTeam,
    val coach: Coach,
)

/**
 * Reading and writing the .jrt, .jrr, .jrs and .jrg files, building a game from two teams and
 * replaying a saved game through the runner.
 */
object AlmerexFiles {
    private val json get() = AlmerexSerialization.json

    fun writeTeamFile(file: AlmerexTeamFile): String = json.encodeToString(AlmerexTeamFile.serializer(), file)
    fun readTeamFile(text: String): AlmerexTeamFile = json.decodeFromString(AlmerexTeamFile.serializer(), text)

    fun writeRosterFile(file: AlmerexRosterFile): String = json.encodeToString(AlmerexRosterFile.serializer(), file)
    fun readRosterFile(text: String): AlmerexRosterFile = json.decodeFromString(AlmerexRosterFile.serializer(), text)

    fun writeSetupFile(file: AlmerexSetupFile): String = json.encodeToString(AlmerexSetupFile.serializer(), file)
    fun readSetupFile(text: String): AlmerexSetupFile = json.decodeFromString(AlmerexSetupFile.serializer(), text)

    fun writeGameFile(file: AlmerexGameFile): String = json.encodeToString(AlmerexGameFile.serializer(), file)
    fun readGameFile(text: String): AlmerexGameFile = json.decodeFromString(AlmerexGameFile.serializer(), text)

    /**
     * Builds a game of the two teams under [rules].
     */
    fun buildGame(rules: Rules, home: AlmerexTeamFile, homeCoach: Coach, away: AlmerexTeamFile, awayCoach: Coach): Game =
        Game(
            SerializedTeam.deserialize(rules, home.team, homeCoach),
            SerializedTeam.deserialize(rules, away.team, awayCoach),
        )

    /**
     * The squares [setup] gives the players of [team]: each shirt number on its row, at its
     * distance from the middle line on the team's own half. Players not in the formation are left
     * out.
     */
    fun setupSquares(rules: Rules, team: Team, setup: AlmerexSetupFile): Map<Player, PitchCoordinate> {
        if (setup.gameType != rules.gameType) throw InvalidGameStateException("Setup ${setup.name} is for ${setup.gameType}, not ${rules.gameType}")
        return setup.formation.mapNotNull { (number, coordinate) ->
            val player = team.players.firstOrNull { it.number == number } ?: return@mapNotNull null
            val x = if (team.isHomeTeam) rules.fieldWidth / 2 - 1 - coordinate.dist else rules.fieldWidth / 2 + coordinate.dist
            val square = PitchCoordinate(x, coordinate.y)
            if (!square.isOnPitch(rules)) throw InvalidGameStateException("Setup ${setup.name} places #${number.value} off the pitch: $square")
            player to square
        }.toMap()
    }

    /**
     * Places the players of [team] as [setup] says, standing. Players not in the formation stay
     * where they are. Returns the setup rules the placement breaks.
     */
    fun applySetup(rules: Rules, team: Team, setup: AlmerexSetupFile): List<SetupRule> {
        setupSquares(rules, team, setup).forEach { (player, square) ->
            player.location = square
            player.state = PlayerPitchState.STANDING
        }
        return (rules as? AbstractRules)?.validateSetup(team) ?: emptyList()
    }

    /**
     * The actions that set [team] up as [setup] says at a kick-off (PlayerSelected and
     * PitchSquareSelected for each player who may take part: on the pitch or in the reserves), ended by
     * EndTurn.
     */
    fun setupActions(rules: Rules, team: Team, setup: AlmerexSetupFile): List<GameAction> =
        setupSquares(rules, team, setup).filterKeys { it.location.isOnPitch(rules) || it.state == PlayerDogoutState.RESERVE }
            .flatMap { (player, square) -> listOf(PlayerSelected(player), PitchSquareSelected(square)) } + EndTurn

    /**
     * The saved form of a game: its rules, its teams as they were when it started and its actions.
     */
    fun createGameFile(rules: Rules, home: AlmerexGameTeam, away: AlmerexGameTeam, actions: List<GameAction>): AlmerexGameFile =
        AlmerexGameFile(
            metadata = AlmerexMetaData(FILE_FORMAT_VERSION),
            configuration = AlmerexConfiguration(rules),
            game = AlmerexGameData(json.encodeToJsonElement(home), json.encodeToJsonElement(away), actions),
        )

    /**
     * Rebuilds a saved game: the teams as they started, the rules' game procedure started, then
     * every action replayed.
     */
    fun loadGame(file: AlmerexGameFile): GameEngineController {
        if (file.metadata.fileFormat > FILE_FORMAT_VERSION) throw IllegalArgumentException("Unsupported file format: ${file.metadata.fileFormat}")
        val rules = file.configuration.rules
        val home = json.decodeFromJsonElement<AlmerexGameTeam>(file.game.homeTeam)
        val away = json.decodeFromJsonElement<AlmerexGameTeam>(file.game.awayTeam)
        val game = Game(SerializedTeam.deserialize(rules, home.team, home.coach), SerializedTeam.deserialize(rules, away.team, away.coach))
        val controller = GameEngineController(game, rules)
        controller.start((rules as AbstractRules).rootProcedure)
        file.game.actions.forEach { controller.handleAction(it) }
        return controller
    }
}
