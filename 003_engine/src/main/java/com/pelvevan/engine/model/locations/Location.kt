package com.pelvevan.engine.model.locations

import com.pelvevan.engine.model.Direction
import com.pelvevan.engine.rules.Rules
import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.math.max

/**
 * Where a player or ball is.
 */
@Serializable
sealed interface Location {
    fun isOnPitch(rules: Rules): Boolean
}

/**
 * A location on the pitch.
 */
@Serializable
sealed interface OnPitchLocation : Location

/**
 * A square of the pitch; x runs along the pitch, y across it, both from 0.
 */
@Serializable
data class PitchCoordinate(val x: Int, val y: Int) : OnPitchLocation {
    override fun isOnPitch(rules: Rules): Boolean = x in 0 until rules.fieldWidth && y in 0 until rules.fieldHeight

    fun move(direction: Direction, steps: Int = 1): PitchCoordinate =
        PitchCoordinate(x + direction.xModifier * steps, y + direction.yModifier * steps)

    /** Squares between this and [other], counting diagonal steps as one. */
    fun distanceTo(other: PitchCoordinate): Int = max(abs(x - other.x), abs(y - other.y))

    fun isAdjacent(other: PitchCoordinate): Boolean = distanceTo(other) == 1

    fun getSurroundingCoordinates(rules: Rules): List<PitchCoordinate> =
        (-1..1).flatMap { dx -> (-1..1).map { dy -> PitchCoordinate(x + dx, y + dy) } }
            .filter { it != this && it.isOnPitch(rules) }
}

/**
 * Where a giant stands: the 2x2 squares whose top left square is [corner].
 */
@Serializable
data class GiantLocation(val corner: PitchCoordinate) : OnPitchLocation {
    override fun isOnPitch(rules: Rules): Boolean = corner.isOnPitch(rules) && PitchCoordinate(corner.x + 1, corner.y + 1).isOnPitch(rules)
}

/**
 * The dogout: reserves and removed players.
 */
@Serializable
data object Dogout : Location {
    override fun isOnPitch(rules: Rules): Boolean = false
}
