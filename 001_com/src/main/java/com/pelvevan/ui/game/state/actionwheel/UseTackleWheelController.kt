/*
 * Drives the Tackle skill wheel for the Tackle choice in both rule editions' Stumble procedures.
 * One centre lookup serves both, since each reads the same StumbleContext.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2020.procedures.actions.block.Stumble2020
import com.pelvevan.engine.bb2025.procedures.actions.block.Stumble2025
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.StumbleContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseTackleWheelController : UseSkillWheelController(SkillType.TACKLE) {

    /**
     * Both editions' nodes are listed, so this controller answers to the choice under either
     * Stumble procedure.
     */
    override val nodes: Set<Node> = setOf(Stumble2020.ChooseToUseTackle, Stumble2025.ChooseToUseTackle)

    /**
     * Centres on the StumbleContext's attacker, whichever edition's node is active.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val context = state.getContext<StumbleContext>()
        val attacker = context.attacker
        return attacker.coordinates
    }
}
