package com.pelvevan.engine.common.context

import com.pelvevan.engine.actions.D8Result
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
import com.pelvevan.engine.rules.common.tables.KickOffEvent
import com.pelvevan.engine.rules.common.tables.PassRange

/**
 * [catchingPlayer] trying to catch the ball in its square; [modifier] is added to the roll.
 */
data class CatchContext(
    val catchingPlayer: Player,
    val modifier: Int = 0,
    val roll: D6DieRoll? = null,
    val isSuccess: Boolean? = null,
) : ProcedureContext

/**
 * [player] picking up the ball lying in its square.
 */
data class PickUpContext(
    val player: Player,
    val roll: D6DieRoll? = null,
    val isSuccess: Boolean? = null,
) : ProcedureContext

enum class PassResult { ACCURATE, INACCURATE, WILDLY_INACCURATE, FUMBLE }

/**
 * A pass by [thrower] to [target], over the [range] of the range ruler; [deviation] is the
 * direction a wildly inaccurate pass flies off in.
 */
data class PassContext(
    val thrower: Player,
    val target: PitchCoordinate,
    val range: PassRange,
    val roll: D6DieRoll? = null,
    val isSuccess: Boolean? = null,
    val result: PassResult? = null,
    val deviation: D8Result? = null,
) : ProcedureContext

/**
 * A kick-off by [kickingTeam] to [receivingTeam]: the player being set up, the square the kick
 * was aimed at, the D8 it scattered in and the event of the kick-off table.
 */
data class KickOffContext(
    val kickingTeam: Team,
    val receivingTeam: Team,
    val selectedPlayer: Player? = null,
    val kickTarget: PitchCoordinate? = null,
    val scatter: D8Result? = null,
    val event: KickOffEvent? = null,
) : ProcedureContext
