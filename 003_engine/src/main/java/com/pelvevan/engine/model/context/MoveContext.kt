package com.pelvevan.engine.model.context

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.procedures.D6DieRoll

/**
 * Movement of [player] in its current action; [lastSquare] is the square it left last.
 */
data class MoveContext(
    val player: Player,
    val squaresMoved: Int = 0,
    val lastSquare: PitchCoordinate? = null,
) : ProcedureContext

/**
 * A Dodge out of a marked square into [to].
 */
data class DodgeRollContext(
    val player: Player,
    val to: PitchCoordinate,
    val roll: D6DieRoll? = null,
    val isSuccess: Boolean = false,
) : ProcedureContext

/**
 * A Rush: a square beyond the player's movement allowance.
 */
data class RushContext(
    val player: Player,
    val roll: D6DieRoll? = null,
    val isSuccess: Boolean = false,
) : ProcedureContext
