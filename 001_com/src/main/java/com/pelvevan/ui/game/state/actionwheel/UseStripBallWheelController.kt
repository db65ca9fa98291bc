/*
 * Places the Strip Ball skill-choice wheel for the shared skill-wheel base. It names the engine
 * node the wheel serves and finds where on the pitch to draw the wheel, using the push in
 * progress.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2025.procedures.actions.block.push.UseStripBallStep
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.PushContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseStripBallWheelController : UseSkillWheelController(SkillType.STRIP_BALL) {

    override val nodes: Set<Node> = setOf(UseStripBallStep.ChooseToUseStripBall, UseStripBallStep.ChooseToUseStripBall)

    /**
     * Reads the PushContext from the game state and centres the wheel on its first pusher's
     * square.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val pushContext = state.getContext<PushContext>()
        val attacker = pushContext.firstPusher
        return attacker.coordinates
    }
}
