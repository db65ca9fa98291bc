package com.pelvevan.engine.actions

import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerId
import kotlinx.serialization.Serializable

/**
 * Data holder for players that have been selected at random.
 */
@Serializable
data class RandomPlayersSelected(val players: List<PlayerId>) : GameAction {
    /**
     * No emptiness check here, so an empty list yields an empty result.
     */
    fun getPlayers(state: Game): List<Player> = players.map { state.getPlayerById(it) }
}
