/*
 * Runs the Block, Multiple Block and Chainsaw actions as node graphs. BlockActionProcedure opens a
 * BlockActionContext for the activated player, then loops through SelectTarget, Block (which runs
 * SingleStandardBlockStep under a fresh BlockContext), knockDowns and AfterBlock. AfterBlock
 * counts the block and either returns to SelectTarget or exits. On exit the activation is marked
 * only if a block was resolved, and end-of-action modifiers are reset. ChainsawAction extends
 * TargetedRollActionProcedure with its own roll node, which runs a D6 ChainsawRoll and turns the
 * result into knock-down commands.
 */
package com.pelvevan.engine.bb2025.procedures.actions.block

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.PlayerDeselected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.bb2025.context.BlockActionContext
import com.pelvevan.engine.bb2025.procedures.actions.block.singleblock.SingleStandardBlockStep
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.buildCompositeCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.commands.SetTurnOver
import com.pelvevan.engine.common.context.ActivatePlayerContext
import com.pelvevan.engine.common.context.BlockContext
import com.pelvevan.engine.common.context.ChainsawContext
import com.pelvevan.engine.common.procedures.actions.target.TargetPlayerContext
import com.pelvevan.engine.common.procedures.actions.target.TargetedRollActionProcedure
import com.pelvevan.engine.common.procedures.actions.target.isAdjacentStandingOpponent
import com.pelvevan.engine.common.procedures.getResetPlayerTemporaryModifiersCommands
import com.pelvevan.engine.common.procedures.knockDownCommands
import com.pelvevan.engine.common.procedures.ResolveKnockDownsNode
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.Duration
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * Blocking up to [maxBlocks] adjacent standing opponents one after another (PlayerSelected each),
 * each through the standard block step; PlayerDeselected ends the action. A turnover in a block
 * ends the action and the turn.
 */
open class BlockActionProcedure(private val maxBlocks: Int) : Procedure() {
    /**
     * A getter rather than an initializer, because selectTarget is declared below; a plain
     * initializer would run first and capture a null node.
     */
    override val initialNode: Node get() = selectTarget

    private val selectTarget: ActionNode = SelectTarget(this)
    private val block: ParentNode = Block(this)
    private val afterBlock: Node = AfterBlock(this)
    /**
     * Public because Block reaches it through the procedure; the lambda hands back afterBlock as
     * the next node once knock-downs are resolved.
     */
    val knockDowns: Node = ResolveKnockDownsNode { afterBlock }

    /**
     * The attacker is taken from the ActivatePlayerContext, so that context must already exist
     * when the action starts.
     */
    override fun onEnterProcedure(state: Game, rules: Rules): Command =
        AddContext(BlockActionContext(state.getContext<ActivatePlayerContext>().player))

    override fun onExitProcedure(state: Game, rules: Rules): Command {
        val activate = state.getContext<ActivatePlayerContext>()
        val action = state.getContext<BlockActionContext>()
        // Marks the activation as used only when at least one block was counted. Deselecting
        // before any block leaves blocks at 0 and passes false.
        return compositeCommandOf(
            UpdateContext(activate.copyWithMarkedAction(action.blocks > 0)),
            RemoveContextUsingType(BlockActionContext::class),
            *getResetPlayerTemporaryModifiersCommands(state, rules, activate.player, Duration.END_OF_ACTION),
        )
    }

    class SelectTarget(private val procedure: BlockActionProcedure) : ActionNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val attacker = state.getContext<BlockActionContext>().attacker
            return when (action) {
                is PlayerDeselected -> ExitProcedure()
                is PlayerSelected -> {
                    val target = action.getPlayer(state)
                    // Both checks run before any context is added, so a rejected choice throws
                    // without changing state.
                    if (!attacker.isStanding || !isAdjacentStandingOpponent(attacker, target)) {
                        throw InvalidGameStateException("${attacker.name} cannot block ${target.name}")
                    }
                    // The BlockContext added here is read by the block step, the knock-down node
                    // and AfterBlock, and AfterBlock removes it again.
                    compositeCommandOf(AddContext(BlockContext(attacker, target)), GotoNode(procedure.block))
                }
                else -> throw InvalidGameStateException("Expected a player to block: $action")
            }
        }
    }

    class Block(private val procedure: BlockActionProcedure) : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = SingleStandardBlockStep
        /**
         * Every finished block goes through knock-down resolution before AfterBlock runs.
         */
        override fun onExitNode(state: Game, rules: Rules): Command = GotoNode(procedure.knockDowns)
    }

    class AfterBlock(private val procedure: BlockActionProcedure) : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val block = state.getContext<BlockContext>()
            val action = state.getContext<BlockActionContext>()
            // Counts this block. For MultipleBlockAction (maxBlocks 2), the first block gives 1,
            // which is below 2, so another target may be chosen; the second gives 2, which ends
            // the action.
            val blocks = action.blocks + 1
            return buildCompositeCommand {
                add(RemoveContextUsingType(BlockContext::class))
                add(UpdateContext(action.copy(blocks = blocks)))
                // A turnover flagged in BlockContext by the block result (BothDown2025 writes one
                // there) is raised to a standard game turnover here.
                if (block.turnOver) add(SetTurnOver(TurnOver.STANDARD))
                // Exits on a turnover from this block or one already set on the game, on reaching
                // maxBlocks, or when the attacker is no longer standing. Otherwise it waits for
                // the next target or for PlayerDeselected.
                add(if (block.turnOver || state.turnOver != null || blocks >= procedure.maxBlocks || !block.attacker.isStanding) ExitProcedure() else GotoNode(procedure.selectTarget))
            }
        }
    }
}

/** The Block action: one block. */
object BlockAction : BlockActionProcedure(1)

/** The Multiple Block action: two blocks, one after the other. */
object MultipleBlockAction : BlockActionProcedure(2)

/**
 * The Chainsaw action: on a D6 of 2+ ([ChainsawRoll]) the adjacent target is knocked down; on a 1
 * the chainsaw kicks back and knocks the attacker down (a turnover).
 */
object ChainsawAction : TargetedRollActionProcedure() {
    override val skill: SkillType = SkillType.CHAINSAW

    /**
     * Wraps ChainsawRoll. Entering opens a ChainsawContext for the chosen pair; exiting applies
     * onRoll to the final die, removes the context and continues at the inherited afterRoll node.
     */
    override val roll: Node = object : ParentNode() {
        override fun onEnterNode(state: Game, rules: Rules): Command =
            state.getContext<TargetPlayerContext>().let { AddContext(ChainsawContext(it.attacker, it.target)) }

        override fun getChildProcedure(state: Game, rules: Rules): Procedure = ChainsawRoll

        override fun onExitNode(state: Game, rules: Rules): Command {
            val ctx = state.getContext<ChainsawContext>()
            return compositeCommandOf(
                onRoll(state, rules, ctx.attacker, ctx.target, ctx.kickbackRoll!!.result),
                RemoveContextUsingType(ChainsawContext::class),
                GotoNode(afterRoll),
            )
        }
    }

    /**
     * Only a 1 backfires: it knocks the attacker down and adds turnOver(), while 2 to 6 knock the
     * target down. This agrees with ChainsawRoll, which counts 2 or more as a success.
     */
    override fun onRoll(state: Game, rules: Rules, attacker: Player, target: Player, d6: D6Result): Command? =
        if (d6.value == 1) compositeCommandOf(knockDownCommands(attacker), turnOver()) else knockDownCommands(target)
}
