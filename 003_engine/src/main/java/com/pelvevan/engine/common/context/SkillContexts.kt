package com.pelvevan.engine.common.context

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.rules.common.procedures.D6DieRoll

/**
 * A chainsaw started by [attacker] against [target]; a [kickbackRoll] of 1 kicks back.
 */
data class ChainsawContext(
    val attacker: Player,
    val target: Player,
    val kickbackRoll: D6DieRoll? = null,
    val isSuccess: Boolean? = null,
) : ProcedureContext

/**
 * The Pro roll of [player], which decides whether its die may be rerolled.
 */
data class ProRollContext(
    val player: Player,
    val roll: D6DieRoll? = null,
    val isSuccess: Boolean? = null,
) : ProcedureContext

/**
 * A Both Down result between [attacker] and [defender]; each side's Wrestle choice.
 */
data class BothDownContext(
    val attacker: Player,
    val defender: Player,
    val attackerUsesWrestle: Boolean = false,
    val defenderUsesWrestle: Boolean = false,
) : ProcedureContext

/**
 * A Blitz action by [attacker]; [usedSprint] once Sprint paid for the block.
 */
data class BlitzActionContext(
    val attacker: Player,
    val usedSprint: Boolean = false,
) : ProcedureContext

/**
 * A Throw Team-mate action by [thrower]: [thrownPlayer] once picked, thrown to [target] (then the
 * square it comes down in). [roll] is the accuracy roll, [result] the throw it gives (ACCURATE for
 * a superb, INACCURATE for a subpar throw, or a FUMBLE), [strongArm] once Strong Arm is used;
 * [landingRoll] is the thrown player's landing roll, [hasLanded] whether it landed on its feet.
 */
data class ThrowTeamMateContext(
    val thrower: Player,
    val thrownPlayer: Player? = null,
    val target: PitchCoordinate? = null,
    val roll: D6DieRoll? = null,
    val isSuccess: Boolean? = null,
    val result: PassResult? = null,
    val strongArm: Boolean = false,
    val landingRoll: D6DieRoll? = null,
    val hasLanded: Boolean? = null,
) : ProcedureContext
