/*
 * Sets up the Thick Skull skill wheel for the injury-roll choice and places it on the player who
 * is risking injury.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.procedures.tables.injury.InjuryRoll
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseThickSkullWheelController : UseSkillWheelController(SkillType.THICK_SKULL) {

    override val nodes: Set<Node> = setOf(InjuryRoll.ChooseToUseThickSkull)

    /**
     * Reads the RiskingInjuryContext from the game state and returns its player's coordinates.
     * This relies on that context being on the state when the injury roll stops at this choice.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val context = state.getContext<RiskingInjuryContext>()
        val player = context.player
        return player.coordinates
    }
}
