package com.pelvevan.ui.game.dialogs

import com.pelvevan.engine.actions.GameActionId
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.common.procedures.DieRoll

/**
 * Asks [owner]'s coach to keep one die of each rolled pool (its id and all its dice); the choice
 * answers the action [nextActionId].
 */
data class DicePoolUserInputDialog(
    val dice: List<Pair<DiceRollType, DicePool>>,
    val owner: Team?,
    val dialogTitle: String,
    val message: String,
    val nextActionId: GameActionId,
)

/**
 * Dice rolled together, one of which is kept; [id] names the pool in the choice.
 */
data class DicePool(val id: Int, val dice: List<DieRoll<*>>)
