package com.pelvevan.engine.model.context

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.locations.PitchCoordinate

/**
 * Movement of [player] in its current action; [from] is the square its last step left.
 */
data class MoveContext(
    val player: Player,
    val squaresMoved: Int = 0,
    val from: PitchCoordinate? = null,
) : ProcedureContext
