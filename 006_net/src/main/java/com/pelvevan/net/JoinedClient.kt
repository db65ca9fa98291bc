package com.pelvevan.net

import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.model.Spectator
import com.pelvevan.engine.serialization.SerializedTeam
import com.pelvevan.net.messages.JoinGameAsCoachMessage
import com.pelvevan.net.messages.JoinGameAsSpectatorMessage
import com.pelvevan.net.messages.JoinGameMessage
import com.pelvevan.net.messages.TeamInfo

/**
 * A client that joined a game session, as a coach or as a spectator.
 */
class JoinedClient(val connection: ClientConnection, join: JoinGameMessage) {
    val coach: Coach? = (join as? JoinGameAsCoachMessage)?.let { Coach(CoachId(it.username), it.coachName, it.coachType) }
    val spectator: Spectator? = (join as? JoinGameAsSpectatorMessage)?.let { Spectator(CoachId(it.username), it.spectatorName) }

    /** The host coaches the home team. */
    val isHost: Boolean = (join as? JoinGameAsCoachMessage)?.isHost ?: false

    /** The team the coach named when joining, if any. */
    val joinTeam: TeamInfo? = (join as? JoinGameAsCoachMessage)?.team

    /** The team the coach plays, once chosen. */
    var team: SerializedTeam? = null
}
