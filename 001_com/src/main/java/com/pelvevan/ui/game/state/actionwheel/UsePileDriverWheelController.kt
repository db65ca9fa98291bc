/*
 * Shows a yes/no action wheel for the Pile Driver skill whenever the engine waits at
 * PileDriverStep.ChooseToUsePileDriver, and places it on the attacking player read from the
 * current block context.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2025.procedures.actions.block.PileDriverStep
import com.pelvevan.engine.common.context.BlockContext
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UsePileDriverWheelController: UseSkillWheelController(SkillType.PILE_DRIVER) {

    override val nodes: Set<Node> = setOf(
        PileDriverStep.ChooseToUsePileDriver,
    )

    /**
     * Reads the BlockContext, so the game must hold one while this node is active; the wheel then
     * sits on the attacker's square.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val context = state.getContext<BlockContext>()
        return context.attacker.coordinates
    }
}
