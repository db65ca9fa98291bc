package com.pelvevan.engine.bb2020.procedures.actions.move

import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.bb2025.procedures.actions.move.DodgeRoll as DodgeRoll2025

/** No BB2020 rule set exists: the Two Heads decision of a dodge is that of the BB2025 [DodgeRoll2025]. */
object DodgeRoll {
    val ChooseToUseTwoHeads: Node = DodgeRoll2025.ChooseToUseTwoHeads
}
