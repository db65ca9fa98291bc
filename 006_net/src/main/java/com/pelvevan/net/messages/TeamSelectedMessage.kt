package com.pelvevan.net.messages

import kotlinx.serialization.Serializable

/**
 * Message describing which team you are playing.
 */
@Serializable
data class TeamSelectedMessage(
    val team: TeamInfo
): ClientMessage
