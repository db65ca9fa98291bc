package com.pelvevan.engine.actions

import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerId

import kotlinx.serialization.Serializable

/**
 * Action describing that a player was deselected.
 *
 * @param playerId the player being deselected.
 */
@Serializable
data class PlayerDeselected private constructor(val playerId: PlayerId) : GameAction {
    /**
     * Callers must pass a Player, since the id constructor is private; only the player's id is
     * stored and serialized.
     */
    constructor(player: Player) : this(player.id)
    fun getPlayer(state: Game) = state.getPlayerById(playerId)
}
