/*
 * Describes the Swoop skill wheel: the one Swoop choice node it answers to, and a centre taken
 * from the SwoopContext.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2025.context.SwoopContext
import com.pelvevan.engine.bb2025.procedures.actions.throwteammate.SwoopStep
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseSwoopWheelController : UseSkillWheelController(SkillType.SWOOP) {

    override val nodes: Set<Node> = setOf(SwoopStep.ChooseToUseSwoop)

    /**
     * Returns the coordinates of the context's player. No node check is made, so the SwoopContext
     * is the only input.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val context = state.getContext<SwoopContext>()
        return context.player.coordinates
    }
}
