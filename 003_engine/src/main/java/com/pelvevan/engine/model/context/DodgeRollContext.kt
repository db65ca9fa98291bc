package com.pelvevan.engine.model.context

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.procedures.D6DieRoll

/**
 * The roll a moving player makes for a step; the player falls over unless it succeeds.
 */
sealed interface StepRollContext : ProcedureContext {
    val player: Player
    val isSuccess: Boolean?
}

/**
 * [player] leaving the opponents' tackle zones at [from] for [to]; [twoHeads] once it uses Two
 * Heads.
 */
data class DodgeRollContext(
    override val player: Player,
    val from: PitchCoordinate,
    val to: PitchCoordinate,
    val roll: D6DieRoll? = null,
    override val isSuccess: Boolean? = null,
    val twoHeads: Boolean = false,
) : StepRollContext

/**
 * [player] moving a square beyond its movement allowance.
 */
data class RushRollContext(
    override val player: Player,
    val roll: D6DieRoll? = null,
    override val isSuccess: Boolean? = null,
) : StepRollContext
