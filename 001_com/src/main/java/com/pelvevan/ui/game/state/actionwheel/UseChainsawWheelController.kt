/*
 * Ties the Chainsaw choice in the chainsaw foul step to an action wheel, and centres it on the
 * fouling player taken from the current foul context.
 */
package com.pelvevan.ui.game.state.actionwheel

import androidx.compose.runtime.internal.StabilityInferred
import com.pelvevan.engine.bb2025.procedures.actions.foul.ChainsawFoulStep
import com.pelvevan.engine.common.context.FoulContext
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * Handler class for choosing whether to use the skill in [ChainsawFoulStep.ChooseToUseChainsaw]
 */
@StabilityInferred(parameters = 1)
object UseChainsawWheelController: UseSkillWheelController(SkillType.CHAINSAW) {

    override val nodes: Set<Node> = setOf(ChainsawFoulStep.ChooseToUseChainsaw)

    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        // A missing FoulContext ends in an IllegalStateException naming the class, never in a null
        // centre.
        val context = state.contexts.getContext(FoulContext::class, 0)
            ?: error("Missing context ${FoulContext::class.simpleName}")
        // The wheel is placed on the fouler's square, so the choice appears next to the acting
        // player.
        val player =  context.fouler
        return player.coordinates
    }
}
