package com.pelvevan.net.messages

import com.pelvevan.engine.model.CoachType
import com.pelvevan.net.GameId
import kotlinx.serialization.Serializable

/**
 * Model for joining an existing game session as a coach.
 *
 * @param gameId game session to join.
 * @param coachName name of the coach the user is controlling in the game
 */
@Serializable
internal data class JoinGameAsCoachMessage(
    override val gameId: GameId,
    override val username: String,
    override val password: String?,
    val coachName: String,
    val coachType: CoachType,
    val isHost: Boolean,
    val team: TeamInfo? = null
): JoinGameMessage
