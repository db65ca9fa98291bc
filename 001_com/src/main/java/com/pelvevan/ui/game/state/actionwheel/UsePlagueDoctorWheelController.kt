/*
 * Offers a yes/no choice to use Plague Doctor during a regeneration roll, with fixed labels rather
 * than labels built from a skill description. The wheel goes on the player from the
 * RiskingInjuryContext when that player is on the pitch; otherwise it goes to a point on that
 * player's team side.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.procedures.RegenerationRoll
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate

object UsePlagueDoctorWheelController: YesNoAnswerWheelController() {

    override val nodes: Set<Node> = setOf(
        RegenerationRoll.ChooseToUsePlagueDoctor,
    )

    override val yesLabel: String = "Use Plague Doctor"
    override val noLabel: String = "Do not use Plague Doctor"

    override fun getActionWheelCenter(state: Game): PitchCoordinate? {
        val player = state.getContext<RiskingInjuryContext>().player
        // The pitch check is given state.rules, so whether the player counts as on the pitch
        // depends on the active rules.
        if (player.location.isOnPitch(state.rules)) {
            return player.coordinates
        }
        // Players off the pitch get the wheel centered on their team's side
        return if (player.team.isHomeTeam) {
            getHomeCenterCoordinates(state)
        } else {
            getAwayCenterCoordinates(state)
        }
    }
}
