package com.pelvevan.engine.common.context

import com.pelvevan.engine.actions.BlockResult
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.rules.common.procedures.DBlockDieRoll

/**
 * A block of [defender] by [attacker].
 *
 * @property roll the block dice rolled.
 * @property result the block die chosen.
 * @property turnOver `true` if the block ended the team turn.
 */
data class BlockContext(
    val attacker: Player,
    val defender: Player,
    val isBlitz: Boolean = false,
    val offensiveAssists: Int = 0,
    val defensiveAssists: Int = 0,
    val roll: List<DBlockDieRoll> = emptyList(),
    val result: BlockResult? = null,
    val turnOver: Boolean = false,
) : ProcedureContext {
    /**
     * Block dice for this block: 1 at equal strength, 2 if the attacker is stronger, 3 if more
     * than twice as strong; -2 and -3 (chosen by the defender) the other way round.
     */
    fun calculateNoOfBlockDice(): Int {
        val attackerStrength = attacker.strength + offensiveAssists
        val defenderStrength = defender.strength + defensiveAssists
        return when {
            attackerStrength == defenderStrength -> 1
            attackerStrength > 2 * defenderStrength -> 3
            attackerStrength > defenderStrength -> 2
            defenderStrength > 2 * attackerStrength -> -3
            else -> -2
        }
    }

    /** The player who chooses the block die. */
    val chooser: Player get() = if (calculateNoOfBlockDice() < 0) defender else attacker
}
