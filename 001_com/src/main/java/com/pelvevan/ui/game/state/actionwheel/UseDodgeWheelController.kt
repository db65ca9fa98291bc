/*
 * Centres the Dodge decision wheel, raised during a stumble, on the defending player. The 2020 and
 * 2025 rulesets each have their own stumble node, but both store a StumbleContext, so one
 * controller serves both.
 */
package com.pelvevan.ui.game.state.actionwheel

import androidx.compose.runtime.internal.StabilityInferred
import com.pelvevan.engine.bb2020.procedures.actions.block.Stumble2020
import com.pelvevan.engine.bb2025.procedures.actions.block.Stumble2025
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.StumbleContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * Handler class for choosing whether to use the skill in [Stumble2020.ChooseToUseDodge]
 */
@StabilityInferred(parameters = 1)
object UseDodgeWheelController: UseSkillWheelController(SkillType.DODGE) {

    /**
     * Listing the nodes of both rule editions lets the same wheel appear under either ruleset's
     * stumble step.
     */
    override val nodes: Set<Node> = setOf(
        Stumble2020.ChooseToUseDodge,
        Stumble2025.ChooseToUseDodge,
    )

    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        // Perhaps this should be done in the stumble step itself?
        val context = state.contexts.getContext(StumbleContext::class, 0)
            ?: error("Missing context ${StumbleContext::class.simpleName}")
        val player =  context.defender
        return player.coordinates
    }
}
