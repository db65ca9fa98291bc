package com.pelvevan.engine.actions

import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerId

import kotlinx.serialization.Serializable

/**
 * Action describing a player being selected.
 *
 * @param playerId the player being selected.
 */
@Serializable
data class PlayerSelected private constructor(val playerId: PlayerId) : GameAction {
    /**
     * Callers must pass a Player, since the id constructor is private; only the player's id is
     * stored and serialized.
     */
    constructor(player: Player) : this(player.id)
    fun getPlayer(state: Game) = state.getPlayerById(playerId)
}
