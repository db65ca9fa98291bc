package com.pelvevan.engine.actions

import kotlinx.serialization.Serializable

/**
 * Position of an action in the ordered list of actions of a game.
 */
@Serializable
@JvmInline
value class GameActionId(val value: Int) : Comparable<GameActionId> {
    fun next(): GameActionId = GameActionId(value + 1)
    override fun compareTo(other: GameActionId): Int = value.compareTo(other.value)

    companion object {
        /** No action: before the first one. */
        val NONE = GameActionId(-1)
    }
}
