/*
 * Picks where the Wrestle skill's action wheel is centred while a Both Down result is resolved,
 * under either rule edition. The controller lists the four Both Down nodes it serves, and for the
 * stack's current node it reads the shared Both Down context and returns the coordinates of the
 * attacker or the defender, whichever that node asks.
 */
package com.pelvevan.ui.game.state.actionwheel

import com.pelvevan.engine.bb2020.procedures.actions.block.BothDown2020
import com.pelvevan.engine.bb2025.procedures.actions.block.BothDown2025
import com.pelvevan.engine.common.context.BothDownContext
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

object UseWrestleWheelController : UseSkillWheelController(SkillType.WRESTLE) {
    override val nodes: Set<Node> =
        setOf(
            BothDown2020.AttackerChooseToUseWrestle,
            BothDown2020.DefenderChooseToUseWrestle,
            BothDown2025.AttackerChooseToUseWrestle,
            BothDown2025.DefenderChooseToUseWrestle,
        )

    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        val bothDownContext: BothDownContext = state.getContext<BothDownContext>()
        // Any node outside the matched four throws, so the node set above and these branches must
        // be kept in step.
        return when (val currentNode = state.stack.currentNode()) {
            BothDown2020.AttackerChooseToUseWrestle -> bothDownContext.attacker.coordinates
            BothDown2020.DefenderChooseToUseWrestle -> bothDownContext.defender.coordinates
            BothDown2025.AttackerChooseToUseWrestle -> bothDownContext.attacker.coordinates
            BothDown2025.DefenderChooseToUseWrestle -> bothDownContext.defender.coordinates
            else -> error("Unsupported node: $currentNode")
        }
    }
}
