/*
 * Centres the Fumblerooski decision wheel on the moving player. The prompt can come from a
 * standard move or from the end of a jump, leap or pogo. All four read the same MoveContext, so a
 * single lookup covers them.
 */
package com.pelvevan.ui.game.state.actionwheel

import androidx.compose.runtime.internal.StabilityInferred
import com.pelvevan.engine.bb2025.procedures.actions.move.JumpStep
import com.pelvevan.engine.bb2025.procedures.actions.move.LeapStep
import com.pelvevan.engine.bb2025.procedures.actions.move.PogoStep
import com.pelvevan.engine.common.procedures.actions.move.StandardMoveStep
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.MoveContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * Handler class for choosing whether to use the skill in [StandardMoveStep.ChooseToUseFumblerooski]
 */
@StabilityInferred(parameters = 1)
object UseFumblerooskiWheelController: UseSkillWheelController(SkillType.FUMBLEROOSKI) {

    override val nodes: Set<Node> = setOf(
        StandardMoveStep.ChooseToUseFumblerooski,
        JumpStep.ChooseToUseFumblerooskiAfterJumpingToTargetSquare,
        LeapStep.ChooseToUseFumblerooskiAfterLeapingToTargetSquare,
        PogoStep.ChooseToUseFumblerooskiAfterPogoToTargetSquare
    )

    /**
     * Coordinates are read at call time, so after a jump, leap or pogo the wheel sits on whatever
     * square the player now holds.
     */
    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val context = state.contexts.getContext(MoveContext::class, 0)
            ?: error("Missing context ${MoveContext::class.simpleName}")
        val player =  context.player
        return player.coordinates
    }
}
