/*
 * Provides the Very Long Legs skill wheel for the jump step of both rule editions and places it on
 * the moving player. Both classes are named JumpStep, so they are aliased on import.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2020.procedures.actions.move.JumpStep as JumpStep2020
import com.pelvevan.engine.bb2025.procedures.actions.move.JumpStep as JumpStep2025
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.MoveContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseVeryLongLegsWheelController : UseSkillWheelController(SkillType.VERY_LONG_LEGS) {

    /**
     * Either edition's Very Long Legs choice node matches this controller.
     */
    override val nodes: Set<Node> = setOf(JumpStep2020.ChooseToUseVeryLongLegs, JumpStep2025.ChooseToUseVeryLongLegs)

    /**
     * The centre comes from the MoveContext's player, the one making the jump, for both editions
     * alike.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val context = state.getContext<MoveContext>()
        val player = context.player
        return player.coordinates
    }
}
