package com.pelvevan.engine.actions

import com.pelvevan.engine.model.locations.PitchCoordinate
import kotlinx.serialization.Serializable

/**
 * Any sort of action related to a square on the pitch.
 * This includes:
 *
 * - Targeting any player
 * - Moving
 * - Moving Dodge
 * - Moving Leap
 * - Passing
 * - Throwing (Trick Star, Kick Team Mate)
 * - Bomb Throwing
 * - Blocking / Blitzing (will have additional information about the specific player)
 * - Fouling (will have additional information about the specific player)
 *
 */
@Serializable
data class PitchSquareSelected(val x: Int, val y: Int): GameAction {
    /**
     * Derived from x and y; being outside the primary constructor, it takes no part in equals or
     * hashCode.
     */
    val coordinate: PitchCoordinate = PitchCoordinate(x, y)
    constructor(coordinate: PitchCoordinate): this(coordinate.x, coordinate.y)
    /**
     * Gives a short form such as "PitchSquareSelected[3, 7]" in place of the generated data-class
     * text.
     */
    override fun toString(): String = "${this::class.simpleName}[$x, $y]"
}
