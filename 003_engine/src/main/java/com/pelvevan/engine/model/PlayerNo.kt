package com.pelvevan.engine.model

import kotlinx.serialization.Serializable

/**
 * Shirt number of a player.
 */
@Serializable
@JvmInline
value class PlayerNo(val value: Int) : Comparable<PlayerNo> {
    override fun compareTo(other: PlayerNo): Int = value.compareTo(other.value)
}

/**
 * Id of a skill, e.g. "block".
 */
@Serializable
@JvmInline
value class SkillId(val value: String)
