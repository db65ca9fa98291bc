/*
 * Ties the Bullseye choice in the throw-team-mate step to an action wheel. It serves one
 * state-machine node and centres the wheel on the throwing player, which it reads from the throw
 * context on each call.
 */
package com.pelvevan.ui.game.state.actionwheel

import androidx.compose.runtime.internal.StabilityInferred
import com.pelvevan.engine.bb2025.procedures.actions.throwteammate.ThrowPlayerStep
import com.pelvevan.engine.common.context.ThrowTeamMateContext
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * Handler class for choosing whether to use the skill in [ThrowPlayerStep.ChooseToUseBullseye]
 */
@StabilityInferred(parameters = 1)
object UseBullseyeWheelController: UseSkillWheelController(SkillType.BULLSEYE) {

    override val nodes: Set<Node> = setOf(ThrowPlayerStep.ChooseToUseBullseye)

    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        // Throws IllegalStateException naming the class when no ThrowTeamMateContext is stored,
        // rather than returning a default square.
        val context = state.contexts.getContext(ThrowTeamMateContext::class, 0)
            ?: error("Missing context ${ThrowTeamMateContext::class.simpleName}")
        val player =  context.thrower
        return player.coordinates
    }
}
