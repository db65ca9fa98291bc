/*
 * Offers the Sidestep choice at push time, and serves both the 2020 push sequence and the 2025
 * push-chain step.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2020.procedures.actions.block.PushStepInitialMoveSequence2020
import com.pelvevan.engine.bb2025.procedures.actions.block.push.CreatePushChainStep
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.PushContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseSidestepWheelController: UseSkillWheelController(SkillType.SIDESTEP) {

    /**
     * Either node brings up this wheel, so both rule editions share the same labels and the same
     * centering.
     */
    override val nodes: Set<Node> = setOf(
        PushStepInitialMoveSequence2020.DecideToUseSidestep,
        CreatePushChainStep.DecideToUseSidestep,
    )

    /**
     * The center comes from pushee() on the PushContext, so the wheel sits on the player being
     * pushed, not the blocker.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val context = state.getContext<PushContext>()
        return context.pushee().coordinates
    }
}
