package com.pelvevan.engine.common.context

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.rules.common.procedures.D6DieRoll

/**
 * A catch of the current ball by [catcher].
 */
data class CatchContext(
    val catcher: Player,
    val roll: D6DieRoll? = null,
    val isSuccess: Boolean = false,
) : ProcedureContext
