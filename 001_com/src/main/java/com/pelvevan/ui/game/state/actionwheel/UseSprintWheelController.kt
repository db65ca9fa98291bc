/*
 * Shows the Sprint yes/no wheel during a blitz at BlitzAction.ChooseToUseSprintForBlocking, and
 * places it on the attacker taken from the BlitzActionContext.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2020.procedures.blitz.BlitzAction
import com.pelvevan.engine.common.context.BlitzActionContext
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseSprintWheelController: UseSkillWheelController(SkillType.SPRINT) {

    override val nodes: Set<Node> = setOf(
        BlitzAction.ChooseToUseSprintForBlocking,
    )

    /**
     * Reads a BlitzActionContext rather than a BlockContext, so one must be present while this
     * node is active.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        return state.getContext<BlitzActionContext>().attacker.coordinates
    }
}
