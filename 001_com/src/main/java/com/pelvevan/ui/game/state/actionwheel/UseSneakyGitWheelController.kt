/*
 * Shows the Sneaky Git yes/no wheel when a foul reaches FoulStep.ChooseToUseSneakyGit, and centers
 * it on the fouling player from the FoulContext.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.common.context.FoulContext
import com.pelvevan.engine.common.procedures.actions.foul.FoulStep
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseSneakyGitWheelController: UseSkillWheelController(SkillType.SNEAKY_GIT) {

    override val nodes: Set<Node> = setOf(
        FoulStep.ChooseToUseSneakyGit,
    )

    /**
     * Needs a FoulContext in the game while this node is active; the wheel is placed on the
     * fouler's square, not on the player being fouled.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val context = state.getContext<FoulContext>()
        return context.fouler.coordinates
    }
}
