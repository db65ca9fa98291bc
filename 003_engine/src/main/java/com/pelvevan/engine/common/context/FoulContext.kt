package com.pelvevan.engine.common.context

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext

/**
 * A foul of [victim] by [fouler]; [armourModifier] is added to the armour roll (e.g. a chainsaw).
 */
data class FoulContext(
    val fouler: Player,
    val victim: Player,
    val offensiveAssists: Int = 0,
    val defensiveAssists: Int = 0,
    val armourModifier: Int = 0,
) : ProcedureContext
