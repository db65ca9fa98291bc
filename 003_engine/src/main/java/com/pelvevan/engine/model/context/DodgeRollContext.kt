package com.pelvevan.engine.model.context

import com.pelvevan.engine.actions.MoveType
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

/**
 * [player] jumping ([moveType] JUMP or LEAP) from [from] over an adjacent square to [to], after
 * [rushes] rush rolls; [veryLongLegs] once it uses Very Long Legs.
 */
data class JumpRollContext(
    override val player: Player,
    val moveType: MoveType,
    val from: PitchCoordinate,
    val to: PitchCoordinate,
    val rushes: Int = 0,
    val roll: D6DieRoll? = null,
    override val isSuccess: Boolean? = null,
    val veryLongLegs: Boolean = false,
) : StepRollContext
