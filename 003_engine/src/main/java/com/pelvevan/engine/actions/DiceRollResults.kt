package com.pelvevan.engine.actions

import kotlinx.serialization.Serializable

/**
 * Several dice rolled at once, e.g. the block dice of one block.
 */
@Serializable
data class DiceRollResults(val rolls: List<DieResult>) : GameAction {
    constructor(vararg rolls: DieResult) : this(rolls.toList())
}
