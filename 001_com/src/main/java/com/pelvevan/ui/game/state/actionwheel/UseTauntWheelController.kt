/*
 * Serves the Taunt skill wheel during the follow-up step. It checks the current node before
 * placing the wheel on a player taken from the push context.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2025.procedures.actions.block.push.FollowUpStep
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.PushContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseTauntWheelController : UseSkillWheelController(SkillType.TAUNT) {

    override val nodes: Set<Node> = setOf(FollowUpStep.ChooseToUseTaunt)

    /**
     * Matches on the stack's current node instead of assuming it. Only
     * FollowUpStep.ChooseToUseTaunt is handled, and any other node throws IllegalStateException
     * naming that node.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        return when (val currentNode = state.stack.currentNode()) {
            FollowUpStep.ChooseToUseTaunt,
            -> {
                // For the Taunt choice, the centre is the push context's first pushee, the player
                // who was pushed.
                val context = state.getContext<PushContext>()
                val attacker = context.firstPushee
                return attacker.coordinates
            }
            else -> throw IllegalStateException("Unsupported node: $currentNode")
        }
    }
}
