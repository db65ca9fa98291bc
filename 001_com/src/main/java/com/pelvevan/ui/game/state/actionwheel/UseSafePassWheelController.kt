/*
 * Asks whether the thrower uses Safe Pass when the pass procedure reaches
 * PassStep.ChooseToUseSafePass, and places the wheel over the thrower named in the current
 * PassContext.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2025.procedures.actions.pass.PassStep
import com.pelvevan.engine.common.context.PassContext
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseSafePassWheelController: UseSkillWheelController(SkillType.SAFE_PASS) {

    override val nodes: Set<Node> = setOf(
        PassStep.ChooseToUseSafePass,
    )

    /**
     * Reads the thrower from PassContext, so a PassContext must exist in the game while this node
     * is active.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        return state.getContext<PassContext>().thrower.coordinates
    }
}
