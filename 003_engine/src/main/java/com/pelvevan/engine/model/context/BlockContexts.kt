package com.pelvevan.engine.model.context

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.locations.PitchCoordinate

/**
 * A push of a block: [firstPusher] pushed [firstPushee] back from [from]; [to] is where it goes
 * (`null`: into the crowd), [pushed] once the pushee has been moved.
 */
data class PushContext(
    val firstPusher: Player,
    val firstPushee: Player,
    val from: PitchCoordinate,
    val to: PitchCoordinate? = null,
    val knockDown: Boolean = false,
    val pushed: Boolean = false,
    val followUp: Boolean = false,
) : ProcedureContext {
    /** The player being pushed now. */
    fun pushee(): Player = firstPushee
}

/**
 * A Stumble result of [attacker]'s block on [defender]; [defenderDodges] once the defender's Dodge
 * stands (and no Tackle cancels it).
 */
data class StumbleContext(
    val attacker: Player,
    val defender: Player,
    val defenderDodges: Boolean = false,
) : ProcedureContext
