/*
 * Presents the Safe Pair of Hands yes/no wheel at SafePairOfHandsStep.ChooseToUseSafePairOfHands,
 * centered on the player held in the RiskingInjuryContext.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2025.skills.SafePairOfHandsStep
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseSafePairOfHandsWheelController: UseSkillWheelController(SkillType.SAFE_PAIR_OF_HANDS) {

    override val nodes: Set<Node> = setOf(
        SafePairOfHandsStep.ChooseToUseSafePairOfHands,
    )

    /**
     * Unlike the Plague Doctor wheel, this has no off-pitch fallback; the player's coordinates are
     * returned as they are.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val player = state.getContext<RiskingInjuryContext>().player
        return player.coordinates
    }
}
