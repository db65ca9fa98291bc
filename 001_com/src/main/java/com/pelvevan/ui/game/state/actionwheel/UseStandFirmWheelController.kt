/*
 * Offers Stand Firm at CreatePushChainStep.DecideToUseStandFirm and centers the wheel on the
 * pushee from the PushContext, the same spot the Sidestep wheel uses.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2025.procedures.actions.block.push.CreatePushChainStep
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.PushContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseStandFirmWheelController: UseSkillWheelController(SkillType.STAND_FIRM) {

    /**
     * Only the 2025 push-chain node is listed here, whereas the Sidestep wheel also lists a 2020
     * push node.
     */
    override val nodes: Set<Node> = setOf(
        CreatePushChainStep.DecideToUseStandFirm,
    )

    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        return state.getContext<PushContext>().pushee().coordinates
    }
}
