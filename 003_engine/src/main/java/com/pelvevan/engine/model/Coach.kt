package com.pelvevan.engine.model

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class CoachId(val value: String)

/**
 * Who controls a coach's decisions.
 */
@Serializable
enum class CoachType {
    HUMAN,
    COMPUTER,
}

/**
 * The coach controlling a team.
 */
@Serializable
data class Coach(
    val id: CoachId,
    val name: String,
    val type: CoachType = CoachType.HUMAN,
)

/**
 * Someone watching a game without controlling a team.
 */
@Serializable
data class Spectator(
    val id: CoachId,
    val name: String,
)
