/*
 * Runs a Chomp action for the activated player as a procedure with a single parent node. Entering
 * the procedure adds a ChompActionContext for the player taken from ActivatePlayerContext.
 * Entering ResolveChomp then adds a ChompContext for that attacker and hands control to ChompStep.
 * When ChompStep returns, ResolveChomp sets hasChomped if a Chomp roll was stored, then exits.
 * onExitProcedure passes that flag to copyWithMarkedAction, removes both Chomp contexts and resets
 * end-of-action modifiers, so ActivatePlayerContext must be present both on entry and on exit.
 */
package com.pelvevan.engine.bb2025.procedures.actions.block

import com.pelvevan.engine.bb2025.context.ChompActionContext
import com.pelvevan.engine.bb2025.context.ChompContext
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
 * Procedure for resolving a Chomp action.
 */
object ChompAction: Procedure() {
    override val initialNode: Node = ResolveChomp

    /**
     * Must run before ResolveChomp is entered, because that node reads the attacker from the
     * ChompActionContext added here.
     */
    override fun onEnterProcedure(
        state: Game,
        rules: Rules
    ): Command {
        val activatePlayerContext: ActivatePlayerContext = state.getContext()
        return AddContext(ChompActionContext(activatePlayerContext.player))
    }

    override fun onExitProcedure(
        state: Game,
        rules: Rules
    ): Command {
        val activatePlayerContext: ActivatePlayerContext = state.getContext()
        val blitzActionContext = state.getContext<ChompActionContext>()
        // hasChomped is read from the state before any of these commands run, so removing
        // ChompActionContext in the same composite does not lose the flag.
        return compositeCommandOf(
            UpdateContext(activatePlayerContext.copyWithMarkedAction(blitzActionContext.hasChomped)),
            RemoveContextUsingType(ChompContext::class),
            RemoveContextUsingType(ChompActionContext::class),
            // Reset any temporary modifiers that only last until the end of the action
            *getResetPlayerTemporaryModifiersCommands(state, rules, activatePlayerContext.player, Duration.END_OF_ACTION)
        )
    }

    object ResolveChomp : ParentNode() {
        override fun onEnterNode(
            state: Game,
            rules: Rules
        ): Command {
            val blitzActionContext = state.getContext<ChompActionContext>()
            // ChompContext starts with only the attacker; ChompRoll later fills in chompRoll and
            // isSuccess.
            return AddContext(ChompContext(blitzActionContext.attacker))
        }

        override fun getChildProcedure(
            state: Game,
            rules: Rules
        ): Procedure = ChompStep

        override fun onExitNode(
            state: Game,
            rules: Rules
        ): Command {
            val actionStateContext = state.getContext<ChompActionContext>()
            val chompContext = state.getContext<ChompContext>()
            // Only a non-null chompRoll sets hasChomped, and only after that check is
            // ExitProcedure queued. If ChompStep ends without storing a roll, the flag is left
            // unchanged.
            return buildCompositeCommand {
                // If we recorded a Chomp roll, we mark the Chomp Action as used
                chompContext.chompRoll?.let {
                    add(UpdateContext(actionStateContext.copy(hasChomped = true)))
                }
                add(ExitProcedure())
            }
        }
    }
}
