/*
 * Offers Steady Footing at the knocked-down and falling-over steps of the 2025 procedures, and
 * places the wheel on the player from the RiskingInjuryContext.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2025.procedures.injury.FallingOver2025
import com.pelvevan.engine.bb2025.procedures.injury.KnockedDown2025
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseSteadyFootingWheelController: UseSkillWheelController(SkillType.STEADY_FOOTING) {

    /**
     * Both nodes share this controller, so the choice looks the same and sits in the same place
     * whichever step asks for it.
     */
    override val nodes: Set<Node> = setOf(
        KnockedDown2025.ChooseToUseSteadyFooting,
        FallingOver2025.ChooseToUseSteadyFooting,
    )

    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        // The declared type lets getContext infer RiskingInjuryContext; the player's coordinates
        // are used with no off-pitch fallback.
        val context: RiskingInjuryContext = state.getContext()
        return context.player.coordinates
    }
}
