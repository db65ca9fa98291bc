package com.pelvevan.engine.bb2020.procedures.actions.block

import com.pelvevan.engine.bb2025.procedures.actions.block.BothDown2025
import com.pelvevan.engine.bb2025.procedures.actions.block.Stumble2025
import com.pelvevan.engine.bb2025.procedures.actions.block.push.CreatePushChainStep
import com.pelvevan.engine.fsm.Node

// No BB2020 rule set exists: these names stand for the same decisions of the BB2025 rules.

/** The Wrestle decisions of a Both Down: those of [BothDown2025]. */
object BothDown2020 {
    val AttackerChooseToUseWrestle: Node = BothDown2025.AttackerChooseToUseWrestle
    val DefenderChooseToUseWrestle: Node = BothDown2025.DefenderChooseToUseWrestle
}

/** The Sidestep decision of a push: that of [CreatePushChainStep]. */
object PushStepInitialMoveSequence2020 {
    val DecideToUseSidestep: Node = CreatePushChainStep.DecideToUseSidestep
}

/** The Dodge and Tackle decisions of a Stumble: those of [Stumble2025]. */
object Stumble2020 {
    val ChooseToUseDodge: Node = Stumble2025.ChooseToUseDodge
    val ChooseToUseTackle: Node = Stumble2025.ChooseToUseTackle
}
