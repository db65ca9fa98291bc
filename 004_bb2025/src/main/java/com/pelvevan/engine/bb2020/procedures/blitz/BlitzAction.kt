package com.pelvevan.engine.bb2020.procedures.blitz

import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.bb2025.procedures.actions.blitz.BlitzAction as BlitzAction2025

/** No BB2020 rule set exists: the Sprint decision of a Blitz is that of the BB2025 [BlitzAction2025]. */
object BlitzAction {
    val ChooseToUseSprintForBlocking: Node = BlitzAction2025.ChooseToUseSprintForBlocking
}
