/*
 * Centres the Eye Gouge decision wheel, raised while the push chain is built, on the first pusher
 * recorded in the push context.
 */
package com.pelvevan.ui.game.state.actionwheel

import androidx.compose.runtime.internal.StabilityInferred
import com.pelvevan.engine.bb2025.procedures.actions.block.push.CreatePushChainStep
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.PushContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * Handler class for choosing whether to use the skill in [CreatePushChainStep.ChooseToUseEyeGouge]
 */
@StabilityInferred(parameters = 1)
object UseEyeGougeWheelController: UseSkillWheelController(SkillType.EYE_GOUGE) {

    override val nodes: Set<Node> = setOf(CreatePushChainStep.ChooseToUseEyeGouge)

    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        // Reads the same PushContext as the Fend wheel, but takes firstPusher, the side making the
        // push, rather than firstPushee.
        val context = state.contexts.getContext(PushContext::class, 0)
            ?: error("Missing context ${PushContext::class.simpleName}")
        return context.firstPusher.coordinates
    }
}
