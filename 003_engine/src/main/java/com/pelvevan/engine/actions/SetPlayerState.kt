/*
 * Serializable admin action assigning a player a state and location; its init block rejects
 * negative pitch coordinates and dogout states outside Dogout.
 */
package com.pelvevan.engine.actions

import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.PlayerId
import com.pelvevan.engine.model.PlayerState
import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.model.locations.Location
import com.pelvevan.engine.model.locations.PitchCoordinate

import kotlinx.serialization.Serializable

/**
 * Admin action that directly sets the state and location of a player.
 */
@Serializable
data class SetPlayerState(
    val playerId: PlayerId,
    val state: PlayerState,
    val location: Location
) : AdminGameAction {

    init {
        location.let {
            when (it) {
                is PitchCoordinate -> {
                    // Either axis below zero, e.g. (-1, 3), throws IllegalArgumentException when
                    // the action is constructed.
                    if (it.x < 0 || it.y < 0) {
                        throw IllegalArgumentException("Invalid pitch coordinate: $it")
                    }
                }
                else -> { }
            }
        }
        // Dogout states are only allowed when the player is placed in the Dogout
        val isDogoutState = state is PlayerDogoutState
        // Non-dogout states pass with any location, Dogout included.
        require(!(isDogoutState && location != Dogout)) {
            "The chosen state is only valid if the location is Dogout: $state"
        }
    }

    /**
     * Wraps x and y in a PitchCoordinate, so the init checks still apply.
     */
    constructor(playerId: PlayerId, state: PlayerState, x: Int, y: Int): this(playerId, state, PitchCoordinate(x, y))

    /**
     * Here state is the Game to search, not the player's PlayerState.
     */
    fun getPlayer(state: Game): Player {
        return state.getPlayerById(playerId)
    }
}
