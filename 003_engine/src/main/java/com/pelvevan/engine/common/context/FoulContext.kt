package com.pelvevan.engine.common.context

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext

/**
 * A foul of [victim] by [fouler].
 */
data class FoulContext(
    val fouler: Player,
    val victim: Player,
    val offensiveAssists: Int = 0,
    val defensiveAssists: Int = 0,
) : ProcedureContext
