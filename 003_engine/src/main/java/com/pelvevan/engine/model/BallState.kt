package com.pelvevan.engine.model

/**
 * A ball can always only have one of these states.
 */
enum class BallState {
    // The ball was thrown accurately.
    ACCURATE_THROW,

    // Ball is bouncing.
    BOUNCING,

    // The ball is on a player.
    CARRIED,

    // Ball is deviating.
    DEVIATING,

    // The ball is in the air.
    IN_AIR,

    // The ball is lying on the field.
    ON_GROUND,

    // Ball landed outside of the field.
    OUT_OF_BOUNDS,

    // Ball is scattering.
    SCATTERED,

    // The ball left the field and is being thrown back in.
    THROW_IN,

    // The ball was deflected.
    DEFLECTED
}
