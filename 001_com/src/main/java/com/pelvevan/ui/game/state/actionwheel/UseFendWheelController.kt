/*
 * Centres the Fend decision wheel, offered during the follow-up step, on the first pushed player
 * from the push context. Unlike the other controllers here, it first checks which node is current
 * before it reads any context.
 */
package com.pelvevan.ui.game.state.actionwheel

import androidx.compose.runtime.internal.StabilityInferred
import com.pelvevan.engine.bb2025.procedures.actions.block.push.FollowUpStep
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.PushContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * Handler class for choosing whether to use the skill in [FollowUpStep.ChooseToUseFend]
 */
@StabilityInferred(parameters = 1)
object UseFendWheelController: UseSkillWheelController(SkillType.FEND) {

    override val nodes: Set<Node> = setOf(FollowUpStep.ChooseToUseFend)

    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        // Dispatches on the current stack node. Only ChooseToUseFend is handled, and any other
        // node throws IllegalStateException naming that node.
        return when (state.stack.currentNode()) {
            FollowUpStep.ChooseToUseFend -> {
                val context = state.contexts.getContext(PushContext::class, 0)
                    ?: error("Missing context ${PushContext::class.simpleName}")
                context.firstPushee.coordinates
            }
            else -> error("Unsupported node: ${state.stack.currentNode()}")
        }
    }
}
