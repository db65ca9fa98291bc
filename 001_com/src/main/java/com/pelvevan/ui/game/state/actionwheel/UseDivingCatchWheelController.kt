/*
 * Centres the Diving Catch decision wheel, raised during a catch, on the catching player from the
 * current catch context.
 */
package com.pelvevan.ui.game.state.actionwheel

import androidx.compose.runtime.internal.StabilityInferred
import com.pelvevan.engine.common.context.CatchContext
import com.pelvevan.engine.common.procedures.Catch
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * Handler class for choosing whether to use the skill in [Catch.ChooseToUseDivingCatch]
 */
@StabilityInferred(parameters = 1)
object UseDivingCatchWheelController: UseSkillWheelController(SkillType.DIVING_CATCH) {

    override val nodes: Set<Node> = setOf(Catch.ChooseToUseDivingCatch)

    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        // The catch context must exist when this runs. If it is absent, the call fails with
        // IllegalStateException instead of returning a default square.
        val context = state.contexts.getContext(CatchContext::class, 0)
            ?: error("Missing context ${CatchContext::class.simpleName}")
        val player =  context.catchingPlayer
        return player.coordinates
    }
}
