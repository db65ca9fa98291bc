/*
 * Configures the Two Heads skill wheel for dodge rolls in both rule editions. Both classes are
 * named DodgeRoll, so import aliases tell them apart.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2020.procedures.actions.move.DodgeRoll as Dodge2020
import com.pelvevan.engine.bb2025.procedures.actions.move.DodgeRoll as Dodge2025
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.DodgeRollContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseTwoHeadsWheelController: UseSkillWheelController(SkillType.TWO_HEADS) {

    /**
     * Listing both editions' Two Heads nodes lets either dodge procedure reach this controller.
     */
    override val nodes: Set<Node> = setOf(Dodge2020.ChooseToUseTwoHeads, Dodge2025.ChooseToUseTwoHeads)

    /**
     * Both choice nodes use this one lookup: the centre is the player stored in the
     * DodgeRollContext.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val context = state.getContext<DodgeRollContext>()
        val defender = context.player
        return defender.coordinates
    }
}
