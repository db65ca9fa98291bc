package com.pelvevan.engine.model.context

import com.pelvevan.engine.model.Player

/**
 * Movement of [player] in its current action.
 */
data class MoveContext(
    val player: Player,
    val squaresMoved: Int = 0,
) : ProcedureContext
