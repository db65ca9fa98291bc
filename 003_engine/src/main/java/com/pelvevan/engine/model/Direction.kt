/*
 * Represents a grid step as x and y offsets, with y growing downward. Offers eight unit-step
 * constants, derivation from two pitch coordinates, and negation.
 */
package com.pelvevan.engine.model

import com.pelvevan.engine.model.locations.PitchCoordinate
import kotlinx.serialization.Serializable

@Serializable
data class Direction(val xModifier: Int, val yModifier: Int) {
    companion object {
        val UP_LEFT: Direction = Direction(-1, -1)
        val UP: Direction = Direction(0, -1)
        val UP_RIGHT: Direction = Direction(1, -1)
        val LEFT: Direction = Direction(-1, 0)
        val RIGHT: Direction = Direction(1, 0)
        val DOWN_LEFT: Direction = Direction(-1, 1)
        val DOWN: Direction = Direction(0, 1)
        val DOWN_RIGHT: Direction = Direction(1, 1)
        /**
         * Returns the raw offset without normalizing it to a unit step, so (2,3) to (5,3) gives
         * (3,0), which does not equal RIGHT.
         */
        fun from(origin: PitchCoordinate, destination: PitchCoordinate): Direction {
            return Direction(destination.x - origin.x, destination.y - origin.y)
        }
    }
    fun reverse() = Direction(xModifier*-1, yModifier*-1)
}
