/*
 * Configures the Sure Hands skill wheel for the node in the Strip Ball step where Sure Hands may
 * be chosen, and places it using the current push.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2025.procedures.actions.block.push.UseStripBallStep
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.PushContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseSureHandsWheelController : UseSkillWheelController(SkillType.SURE_HANDS) {

    override val nodes: Set<Node> = setOf(UseStripBallStep.ChooseToUseSureHands)

    /**
     * The Strip Ball wheel centres on the first pusher, but this one centres on the first pushee,
     * the player being pushed.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val pushContext = state.getContext<PushContext>()
        val defender = pushContext.firstPushee
        return defender.coordinates
    }
}
