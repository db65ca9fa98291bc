package com.pelvevan.ui.game

import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.model.PlayerId
import com.pelvevan.engine.model.PlayerState
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.tables.Weather
import com.pelvevan.ui.markings.PlayerMarkingsStore
import com.pelvevan.ui.markings.markingOf

/**
 * A player as the pitch shows him: on his square (null in the dogout), in his state.
 */
data class UiPlayer(
    val id: PlayerId,
    val number: Int,
    val name: String,
    val isHomeTeam: Boolean,
    val coordinate: PitchCoordinate?,
    val state: PlayerState,
    val hasBall: Boolean,
    val marking: String = "",
)

/**
 * The badge over the middle of the pitch (a turnover or a touchdown).
 */
data class UiGameStatus(val centerBadgeEnabled: Boolean, val centerBadgeText: String)

/**
 * What the game view shows of the engine's game at one moment; a new one after every action.
 */
data class UiGameSnapshot(
    val homeTeamName: String,
    val awayTeamName: String,
    val players: List<UiPlayer>,
    val ball: PitchCoordinate?,
    val weather: Weather,
    val status: UiGameStatus,
    val gameStatusText: String,
) {
    companion object {
        fun of(controller: GameEngineController): UiGameSnapshot {
            val game = controller.state
            val players = game.players.map {
                UiPlayer(it.id, it.number.value, it.name, it.team.isHomeTeam, it.location as? PitchCoordinate, it.state, it.ball != null, PlayerMarkingsStore.current.markingOf(it))
            }
            val badge = when (game.turnOver) {
                null -> null
                TurnOver.ACTIVE_TEAM_TOUCHDOWN, TurnOver.INACTIVE_TEAM_TOUCHDOWN -> "Touchdown!"
                else -> "Turnover"
            }
            val active = game.activeTeam
            val turn = active?.let { "${it.name}, turn ${it.turnData.turnNo}" } ?: "Kick-off"
            return UiGameSnapshot(
                homeTeamName = game.homeTeam.name,
                awayTeamName = game.awayTeam.name,
                players = players,
                ball = game.ball.location as? PitchCoordinate,
                // The engine keeps no weather; the game is played in perfect conditions.
                weather = Weather.PERFECT_CONDITIONS,
                status = UiGameStatus(badge != null, badge.orEmpty()),
                gameStatusText = "Half ${game.half} - $turn",
            )
        }
    }
}
