package com.pelvevan.net.messages

import com.pelvevan.engine.model.Team
import com.pelvevan.engine.serialization.SerializedTeam
import kotlinx.serialization.Serializable

/**
 * Team information exchanged between players connected via P2P.
 */
@Serializable
data class P2PTeamInfo(
    val team: SerializedTeam
): TeamInfo {
    /**
     * Stores the Team in serialized form so the class stays serializable.
     */
    constructor(team: Team) : this(
        SerializedTeam.serialize(team)
    )
}
