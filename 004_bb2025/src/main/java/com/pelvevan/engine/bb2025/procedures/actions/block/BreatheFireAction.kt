/*
 * Runs one Breathe Fire action for the activated player. Entering the procedure adds a
 * BreatheFireActionContext for that player. The single node, ResolveBreatheFire, then adds a
 * BreatheFireContext for the same attacker and hands control to the BreatheFireStep child
 * procedure. When the child returns, the node records whether a result exists and exits. On exit,
 * the hasBreathed flag is written back to the ActivatePlayerContext, both contexts are removed and
 * end-of-action temporary modifiers are reset. ActivatePlayerContext must exist on both entry and
 * exit.
 */
package com.pelvevan.engine.bb2025.procedures.actions.block

import com.pelvevan.engine.bb2025.context.BreatheFireActionContext
import com.pelvevan.engine.bb2025.context.BreatheFireContext
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.buildCompositeCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.common.context.ActivatePlayerContext
import com.pelvevan.engine.common.procedures.getResetPlayerTemporaryModifiersCommands
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.Duration

/**
 * Procedure responsible for assessing the results of a Breathe Fire action
 */
object BreatheFireAction : Procedure() {
    override val initialNode: Node = ResolveBreatheFire

    override fun onEnterProcedure(
        state: Game,
        rules: Rules,
    ): Command {
        // The attacker comes from the ActivatePlayerContext, so that context must already be
        // present when the action starts.
        val activatePlayer = state.getContext<ActivatePlayerContext>()
        return AddContext(
            BreatheFireActionContext(
                activatePlayer.player
            )
        )
    }

    /**
     * Both contexts are read before the composite runs, so the UpdateContext comes first and the
     * later removals do not affect it. The marked action takes hasBreathed, which stays false when
     * no result was produced.
     */
    override fun onExitProcedure(state: Game, rules: Rules): Command {
        val activatePlayer = state.getContext<ActivatePlayerContext>()
        val actionContext = state.getContext<BreatheFireActionContext>()
        return compositeCommandOf(
            UpdateContext(activatePlayer.copyWithMarkedAction(actionContext.hasBreathed)),
            RemoveContextUsingType<BreatheFireContext>(),
            RemoveContextUsingType<BreatheFireActionContext>(),
            *getResetPlayerTemporaryModifiersCommands(state, rules, activatePlayer.player, Duration.END_OF_ACTION),
        )
    }

    object ResolveBreatheFire: ParentNode() {
        override fun onEnterNode(
            state: Game,
            rules: Rules
        ): Command {
            val actionContext = state.getContext<BreatheFireActionContext>()
            // This node adds the BreatheFireContext but never removes it, so it is still there in
            // onExitNode; onExitProcedure removes it afterwards.
            return AddContext(
                BreatheFireContext(actionContext.attacker)
            )
        }

        override fun getChildProcedure(
            state: Game,
            rules: Rules
        ): Procedure {
            return BreatheFireStep
        }

        override fun onExitNode(
            state: Game,
            rules: Rules
        ): Command {
            val actionContext = state.getContext<BreatheFireActionContext>()
            val breatheFireContext = state.getContext<BreatheFireContext>()
            return buildCompositeCommand {
                if (breatheFireContext.result != null) {
                    // Having a result means we actually breathed fire.
                    add(UpdateContext(actionContext.copy(hasBreathed = true)))
                }
                // ExitProcedure is added whether or not a result exists, so the action always ends
                // after one pass through the child procedure.
                add(ExitProcedure())
            }
        }
    }
}
