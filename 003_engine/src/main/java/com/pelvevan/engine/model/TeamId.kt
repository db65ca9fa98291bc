/*
 * Wraps a team's identifier string and resolves it against the two teams of a game.
 */
package com.pelvevan.engine.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Class representing the ID of a team.
 */
@Serializable
@JvmInline
value class TeamId(val value: String = "") {
    fun getTeamReference(state: Game): Team {
        if (state.homeTeam.id == this) return state.homeTeam
        if (state.awayTeam.id == this) return state.awayTeam
        // Ids matching neither team throw rather than returning null.
        throw IllegalStateException("Unknown team: $value")
    }
}
