package com.pelvevan.engine.bb2020.procedures.actions.move

import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.bb2025.procedures.actions.move.JumpStep as JumpStep2025

/** No BB2020 rule set exists: the Very Long Legs decision of a jump is that of the BB2025 [JumpStep2025]. */
object JumpStep {
    val ChooseToUseVeryLongLegs: Node = JumpStep2025.ChooseToUseVeryLongLegs
}
