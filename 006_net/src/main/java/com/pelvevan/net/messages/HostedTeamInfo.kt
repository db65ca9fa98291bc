package com.pelvevan.net.messages

import com.pelvevan.engine.model.TeamId
import kotlinx.serialization.Serializable

/**
 * Team information for a hosted game, identified by its team id.
 */
@Serializable
data class HostedTeamInfo(
    val teamId: TeamId
) : TeamInfo
