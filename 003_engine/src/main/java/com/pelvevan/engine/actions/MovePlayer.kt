package com.pelvevan.engine.actions

import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerId
import com.pelvevan.engine.model.locations.OnPitchLocation
import com.pelvevan.engine.model.locations.PitchCoordinate
import kotlinx.serialization.Serializable

/**
 * Class representing that an admin action has moved a player to a new location.
 */
@Serializable
data class MovePlayer(
    val playerId: PlayerId,
    val location: OnPitchLocation
): AdminGameAction {
    init {
        if (location is PitchCoordinate) {
            // Only pitch coordinates are checked; a negative x or y throws
            // IllegalArgumentException when the action is built.
            require(location.x >= 0 && location.y >= 0) { "Invalid pitch coordinate: $location" }
        }
    }
    /**
     * The player is looked up in the given state on each call.
     */
    fun getPlayer(state: Game): Player = state.getPlayerById(playerId)
}
