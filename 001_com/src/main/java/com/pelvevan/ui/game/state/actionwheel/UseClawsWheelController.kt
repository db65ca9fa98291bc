/*
 * Places the Claws decision wheel, raised during an armour roll, on the player who caused the
 * injury risk. That player comes from the risking-injury context. Unlike the other controllers
 * here, that player may not be on a pitch square, so the centre depends on where the player is.
 */
package com.pelvevan.ui.game.state.actionwheel

import androidx.compose.runtime.internal.StabilityInferred
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.procedures.tables.injury.ArmourRoll
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.isOnHomeTeam
import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.model.locations.GiantLocation
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * Handler class for choosing whether to use the skill in [ArmourRoll.ChooseToUseClaws]
 */
@StabilityInferred(parameters = 1)
object UseClawsWheelController: UseSkillWheelController(SkillType.CLAWS) {

    override val nodes: Set<Node> = setOf(ArmourRoll.ChooseToUseClaws)

    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val context = state.contexts.getContext(RiskingInjuryContext::class, 0)
            ?: error("Missing context ${RiskingInjuryContext::class.simpleName}")
        // causedBy is nullable, and a risk with no causing player throws here because the wheel
        // has nothing to anchor to.
        val player =  context.causedBy ?: error("Missing causedBy: $context")
        return when (val location = player.location) {
            // A player in the dogout has no square, so the wheel falls back to the home or away
            // centre coordinates, chosen by the player's team.
            Dogout -> {
                if (player.isOnHomeTeam()) {
                    state.getHomeCenterCoordinates()
                } else {
                    state.getAwayCenterCoordinates()
                }
            }
            is GiantLocation -> TODO("Not supported yet")
            is PitchCoordinate -> player.coordinates
        }
    }
}
