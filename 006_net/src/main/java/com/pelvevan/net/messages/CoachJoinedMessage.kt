package com.pelvevan.net.messages

import com.pelvevan.engine.model.Coach
import kotlinx.serialization.Serializable

/**
 * Message used to indicate to the client that a new coach has joined the game.
 *
 * The client will have to update its internal game state to reflect that.
 *
 * @property coach the coach that has joined the game
 * @property isHomeCoach `true` if the coach is the home coach, `false` if the coach is the away coach.
 */
@Serializable
data class CoachJoinedMessage(
    val coach: Coach,
    val isHomeCoach: Boolean
): ServerMessage
