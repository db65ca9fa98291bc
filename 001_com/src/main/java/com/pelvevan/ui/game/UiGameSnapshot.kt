package com.pelvevan.ui.game

import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.model.Direction
import com.pelvevan.engine.model.PlayerId
import com.pelvevan.engine.model.context.PushContext
import com.pelvevan.engine.model.PlayerState
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.tables.Weather
import com.pelvevan.ui.markings.PlayerMarkingsStore
import com.pelvevan.ui.words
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
 * What a square of the pitch shows besides its player: the push arrow towards [directionSelected]
 * (the way the last push went), or a [selectableDirection] that [selectedAction] would choose.
 */
data class UiPitchSquare(
    val coordinate: PitchCoordinate,
    val directionSelected: Direction? = null,
    val selectableDirection: Direction? = null,
    val selectedAction: GameAction? = null,
) {
    fun hasDirectionArrow(): Boolean = directionSelected != null || selectableDirection != null
}

/**
 * The badge over the middle of the pitch (a turnover or a touchdown).
 */
data class UiGameStatus(val centerBadgeEnabled: Boolean, val centerBadgeText: String)

/**
 * What the game view shows of the engine's game at one moment; a new one after every action: the
 * score line ([gameStatusText]) and the half, turn, weather and fans ([statusText]).
 */
data class UiGameSnapshot(
    val homeTeamName: String,
    val awayTeamName: String,
    val homeScore: Int,
    val awayScore: Int,
    val players: List<UiPlayer>,
    val ball: PitchCoordinate?,
    val squares: Map<PitchCoordinate, UiPitchSquare>,
    val weather: Weather,
    val status: UiGameStatus,
    val gameStatusText: String,
    val statusText: String,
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
            val push = game.contexts.getContext(PushContext::class)?.takeIf { it.to != null && it.to != it.from }
            val over = controller.actionOwner()?.takeIf { controller.isWaitingForAction } == null
            return UiGameSnapshot(
                homeTeamName = game.homeTeam.name,
                awayTeamName = game.awayTeam.name,
                homeScore = game.homeTeam.score,
                awayScore = game.awayTeam.score,
                players = players,
                ball = game.ball.location as? PitchCoordinate,
                squares = listOfNotNull(push?.let { UiPitchSquare(it.to!!, Direction.from(it.from, it.to!!)) }).associateBy { it.coordinate },
                weather = game.weather,
                status = UiGameStatus(badge != null, badge.orEmpty()),
                gameStatusText = "${game.homeTeam.name} ${game.homeTeam.score} - ${game.awayTeam.score} ${game.awayTeam.name}" +
                    if (over) " - the game is over" else "",
                statusText = "Half ${game.half} - $turn - " + game.weather.words() +
                    " - fans ${game.homeTeam.fanFactor} : ${game.awayTeam.fanFactor}",
            )
        }
    }
}
