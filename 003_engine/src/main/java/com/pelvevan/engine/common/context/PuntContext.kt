package com.pelvevan.engine.common.context

import com.pelvevan.engine.model.Direction
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.rules.common.procedures.D3DieRoll
import com.pelvevan.engine.rules.common.procedures.D6DieRoll

/**
 * A punt by [punter].
 *
 * @property selectedDirection the direction the punter kicks towards.
 * @property directionRoll the D3 that decides how the kick veers.
 * @property throwToLocation the direction the ball actually travels.
 * @property distanceRoll the D6 of how many squares it travels.
 */
data class PuntContext(
    val punter: Player,
    val selectedDirection: Direction? = null,
    val directionRoll: D3DieRoll? = null,
    val throwToLocation: Direction? = null,
    val distanceRoll: D6DieRoll? = null,
) : ProcedureContext
