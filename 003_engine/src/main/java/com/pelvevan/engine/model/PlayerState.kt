package com.pelvevan.engine.model

import kotlinx.serialization.Serializable

/**
 * State of a player: either on the pitch or in the dogout.
 */
@Serializable
sealed interface PlayerState

/**
 * States of a player on the pitch.
 */
@Serializable
enum class PlayerPitchState : PlayerState {
    STANDING,
    PRONE,
    STUNNED,
    /** Stunned during its own team's turn: it is not turned over at the end of that turn. */
    STUNNED_OWN_TURN,
}

/**
 * States of a player in the dogout.
 */
@Serializable
enum class PlayerDogoutState : PlayerState {
    RESERVE,
    KNOCKED_OUT,
    BADLY_HURT,
    SERIOUSLY_HURT,
    SERIOUS_INJURY,
    LASTING_INJURY,
    DEAD,
    BANNED,
}
