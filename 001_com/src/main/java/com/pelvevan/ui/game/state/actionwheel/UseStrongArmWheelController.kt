/*
 * Supplies the Strong Arm skill wheel with the node that asks about Strong Arm during a
 * throw-team-mate accuracy roll. It also gives the wheel a pitch position read from the throw's
 * context.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2025.procedures.actions.throwteammate.ThrowTeammateAccuracyRoll
import com.pelvevan.engine.common.context.ThrowTeamMateContext
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseStrongArmWheelController : UseSkillWheelController(SkillType.STRONG_ARM) {

    override val nodes: Set<Node> = setOf(ThrowTeammateAccuracyRoll.ChooseToUseStrongArm)

    /**
     * Anchors the wheel at the thrower's square, read from the ThrowTeamMateContext held on the
     * game state.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val teamMateContext = state.getContext<ThrowTeamMateContext>()
        val thrower = teamMateContext.thrower
        return thrower.coordinates
    }
}
