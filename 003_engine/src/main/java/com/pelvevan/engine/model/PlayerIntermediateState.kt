package com.pelvevan.engine.model

import kotlinx.serialization.Serializable

/**
 * Enum denoting whether an intermediate state is applied to a player.
 */
@Serializable
enum class PlayerIntermediateState {
    /**
     * Serialized by constant name, so renaming a constant breaks saved data.
     */
    KNOCKED_DOWN,
    FALLEN_OVER
}
