package com.pelvevan.engine.common.context

import com.pelvevan.engine.actions.D16Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.rules.common.tables.CasualtyResult
import com.pelvevan.engine.rules.common.tables.InjuryResult
import com.pelvevan.engine.rules.common.tables.LastingInjury

/**
 * A player knocked down or fallen over, whose armour and injury are still to be rolled.
 *
 * @property causedBy the opponent who knocked the player down, if any.
 * @property armourModifier added to the armour roll.
 * @property injuryModifier added to the injury roll.
 * @property regenerated `true` once a casualty with Regeneration passed its regeneration roll.
 */
data class RiskingInjuryContext(
    val player: Player,
    val causedBy: Player? = null,
    val armourModifier: Int = 0,
    val injuryModifier: Int = 0,
    val armourRoll: List<D6Result>? = null,
    val armourBroken: Boolean? = null,
    val injuryRoll: List<D6Result>? = null,
    val injuryResult: InjuryResult? = null,
    val casualtyRoll: D16Result? = null,
    val casualtyResult: CasualtyResult? = null,
    val lastingInjury: LastingInjury? = null,
    val regenerationRoll: D6Result? = null,
    val regenerated: Boolean = false,
) : ProcedureContext
