package com.pelvevan.engine.actions

import kotlinx.serialization.Serializable

/**
 * How a player moves into the next square.
 */
@Serializable
enum class MoveType {
    STANDARD,
    JUMP,
    LEAP,
    STAND_UP,
}
