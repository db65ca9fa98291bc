package com.pelvevan.engine.actions

import kotlinx.serialization.Serializable

/**
 * The dice chosen from one pool of rolled dice, e.g. the block die a coach keeps.
 */
@Serializable
data class DicePoolChoice(val id: Int, val dice: List<SelectedDiceRoll>) {
    @Serializable
    data class SelectedDiceRoll(val result: DieResult)
}

/**
 * The choices made from each rolled dice pool.
 */
@Serializable
data class DicePoolResultsSelected(val results: List<DicePoolChoice>) : GameAction
