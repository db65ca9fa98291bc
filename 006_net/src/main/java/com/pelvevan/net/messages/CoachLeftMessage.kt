package com.pelvevan.net.messages

import com.pelvevan.engine.model.Coach
import kotlinx.serialization.Serializable

/**
 * Message used to indicate to the client that a coach has left the game.
 *
 * The client will have to update its internal game state to reflect that.
 *
 * @property coach the coach that has left the game
 */
@Serializable
data class CoachLeftMessage(
    val coach: Coach,
): ServerMessage
