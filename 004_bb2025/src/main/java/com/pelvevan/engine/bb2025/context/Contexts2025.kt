package com.pelvevan.engine.bb2025.context

import com.pelvevan.engine.bb2025.procedures.actions.block.BreatheFireResult
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.modifiers.StatModifier
import com.pelvevan.engine.rules.common.procedures.D6DieRoll

/**
 * Always Hungry: [thrower] may eat [thrownPlayer] instead of throwing them.
 *
 * @property isHungry `true` if the Always Hungry roll failed.
 * @property squirmedFree `true` if the thrown player escaped.
 */
data class AlwaysHungryContext(
    val thrower: Player,
    val thrownPlayer: Player,
    val roll: D6DieRoll? = null,
    val isHungry: Boolean = false,
    val squirmRoll: D6DieRoll? = null,
    val squirmedFree: Boolean = false,
) : ProcedureContext

/**
 * A thrown [player] with Swoop about to scatter from [target]: with Swoop it moves a D3 of squares
 * from there towards the adjacent square [direction], to [landing].
 */
data class SwoopContext(
    val player: Player,
    val target: PitchCoordinate,
    val direction: PitchCoordinate? = null,
    val landing: PitchCoordinate? = null,
) : ProcedureContext

/**
 * A Breathe Fire action of [attacker]; [hasBreathed] once fire was breathed.
 */
data class BreatheFireActionContext(
    val attacker: Player,
    val hasBreathed: Boolean = false,
) : ProcedureContext

/**
 * One Breathe Fire attempt at [defender].
 */
data class BreatheFireContext(
    val attacker: Player,
    val defender: Player? = null,
    val breatheRoll: D6DieRoll? = null,
    val result: BreatheFireResult? = null,
) : ProcedureContext

/**
 * A Chomp action of [attacker]; [hasChomped] once the Chomp was rolled.
 */
data class ChompActionContext(
    val attacker: Player,
    val hasChomped: Boolean = false,
) : ProcedureContext

/**
 * One Chomp attempt at [target].
 */
data class ChompContext(
    val attacker: Player,
    val target: Player? = null,
    val chompRoll: D6DieRoll? = null,
    val isSuccess: Boolean? = null,
) : ProcedureContext

/**
 * A Dauntless roll of [attacker] against a stronger [defender]; [modifier] is the strength gained.
 */
data class DauntlessRollContext(
    val attacker: Player,
    val defender: Player,
    val roll: D6DieRoll? = null,
    val modifier: StatModifier? = null,
) : ProcedureContext {
    /** `null` before the roll. */
    val isSuccess: Boolean? get() = roll?.let { modifier != null }
}

/**
 * The Team Captain roll after a team reroll: on a 6 the reroll is not lost.
 */
data class TeamCaptainRollContext(
    val player: Player,
    val roll: D6DieRoll? = null,
    val isSuccess: Boolean = false,
) : ProcedureContext

/**
 * A Block or Multiple Block action and the blocks made so far.
 */
data class BlockActionContext(
    val attacker: Player,
    val blocks: Int = 0,
) : ProcedureContext

