package com.pelvevan.engine.actions

import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerId
import com.pelvevan.engine.model.PlayerKeyword
import kotlinx.serialization.Serializable

/**
 * Action that allows users to remove a keyword from a player.
 *
 * @param playerId the id of the player to modify
 * @param keyword the keyword to remove.
 */
@Serializable
data class RemovePlayerKeyword(val playerId: PlayerId, val keyword: PlayerKeyword): AdminGameAction {
    /**
     * Looks the player up in the given state on each call, so the serializable action itself only
     * carries the id.
     */
    fun getPlayer(state: Game): Player = state.getPlayerById(playerId)
}
