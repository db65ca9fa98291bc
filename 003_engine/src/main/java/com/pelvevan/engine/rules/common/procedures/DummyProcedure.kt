/*
 * A procedure with no effect: entering and exiting it return no command, and its one computation
 * node returns ExitProcedure, so running it leaves straight away.
 */
package com.pelvevan.engine.rules.common.procedures

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.rules.Rules
import kotlinx.serialization.Serializable

@Serializable
object DummyProcedure: Procedure() {
    override fun onEnterProcedure(
        state: Game,
        rules: Rules
    ): Command? {
        return null
    }

    override fun onExitProcedure(
        state: Game,
        rules: Rules
    ): Command? {
        return null
    }

    /**
     * The procedure starts at Dummy, the only node it defines.
     */
    override val initialNode: Node = Dummy

    object Dummy : ComputationNode() {
        override fun apply(
            state: Game,
            rules: Rules
        ): Command {
            // Always exits and never advances to another node.
            return ExitProcedure()
        }
    }
}
