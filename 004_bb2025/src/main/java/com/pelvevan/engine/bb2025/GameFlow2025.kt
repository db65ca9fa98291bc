package com.pelvevan.engine.bb2025

import com.pelvevan.engine.bb2025.procedures.actions.move.DodgeRoll
import com.pelvevan.engine.bb2025.procedures.actions.move.RushRoll
import com.pelvevan.engine.bb2025.procedures.actions.pass.PassStep
import com.pelvevan.engine.bb2025.procedures.injury.FallingOver2025
import com.pelvevan.engine.bb2025.procedures.injury.KnockedDown2025
import com.pelvevan.engine.common.GameFlowRules
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.JumpRollContext
import com.pelvevan.engine.bb2025.procedures.actions.move.jumpStep as jumpStep2025

/**
 * The BB2025 steps of a game's flow, shared by the BB2025 rule sets.
 */
interface GameFlow2025 : GameFlowRules {
    override val knockedDown: Procedure get() = KnockedDown2025
    override val fallingOver: Procedure get() = FallingOver2025
    override val dodgeRoll: Procedure get() = DodgeRoll
    override val rushRoll: Procedure get() = RushRoll
    override val passStep: Procedure get() = PassStep
    override fun jumpStep(state: Game, context: JumpRollContext): Procedure = jumpStep2025(state, context)
}
