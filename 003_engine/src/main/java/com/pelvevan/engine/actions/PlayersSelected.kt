package com.pelvevan.engine.actions

import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerId
import kotlinx.serialization.Serializable

/**
 * Data holder for one or more players that have been selected.
 */
@Serializable
data class PlayersSelected(
    val players: List<PlayerId>
) : GameAction {
    /**
     * An empty selection is rejected at construction with IllegalArgumentException, so every
     * instance holds at least one player.
     */
    init {
        if (players.isEmpty()) throw IllegalArgumentException("PlayersSelected must have at least one player")
    }

    fun getPlayers(state: Game): List<Player> = players.map { state.getPlayerById(it) }
}
