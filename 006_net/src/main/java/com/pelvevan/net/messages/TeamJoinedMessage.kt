/*
 * Server message reporting a joined team and whether it is the home side, keeping its serialized
 * team and coach private behind getTeam.
 */
package com.pelvevan.net.messages

import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.serialization.SerializedTeam
import kotlinx.serialization.Serializable

@Serializable
data class TeamJoinedMessage(
    val isHomeTeam: Boolean,
    private val team: SerializedTeam,
    private val coach: Coach,
): ServerMessage {
    /**
     * The caller supplies Rules, which are passed with the stored team and coach into
     * deserialization.
     */
    fun getTeam(rules: Rules): Team = SerializedTeam.deserialize(rules, team, coach)
}
