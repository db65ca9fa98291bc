package com.pelvevan.engine.model.context

import com.pelvevan.engine.actions.MoveType
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.locations.PitchCoordinate

/**
 * Movement of [player] in its current action; [from] is the square its last step left, [moveType]
 * how it moves into the next square.
 */
data class MoveContext(
    val player: Player,
    val squaresMoved: Int = 0,
    val from: PitchCoordinate? = null,
    val moveType: MoveType = MoveType.STANDARD,
) : ProcedureContext
