/*
 * Drives one standard block through a fixed chain of child procedures, each hosted by a ParentNode
 * whose onExitNode picks the next node with GotoNode. BlockContext is read throughout, and a
 * BLOCK-type UseRerollContext is added on entry and removed on exit. The reroll nodes can loop
 * between choosing a reroll and rerolling until the rules allow no further reroll. A failed Foul
 * Appearance roll ends the procedure early as a turnover; otherwise the order is assists, dice,
 * reroll, result choice, result application, Pile Driver, then Hit and Run.
 */
package com.pelvevan.engine.bb2025.procedures.actions.block.singleblock

import com.pelvevan.engine.bb2025.procedures.actions.block.HitAndRunStep
import com.pelvevan.engine.bb2025.procedures.actions.block.PileDriverStep
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.buildCompositeCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingReference
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.context.BlockContext
import com.pelvevan.engine.common.procedures.actions.block.FoulAppearanceContext
import com.pelvevan.engine.common.procedures.actions.block.FoulAppearanceRoll
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.isSkillAvailable
import com.pelvevan.engine.model.context.UseRerollContext
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * Procedure that resolves a single standard block: Foul Appearance, assists,
 * rolling and rerolling the block dice, selecting and applying the result,
 * followed by Pile Driver and Hit and Run.
 *
 * [BlockContext] must exist when this procedure is run.
 */
object SingleStandardBlockStep: Procedure() {

    /**
     * Every block starts here, and skipNodeFor decides whether the Foul Appearance roll happens at
     * all.
     */
    override val initialNode: Node = CheckForFoulAppearance

    object CheckForFoulAppearance: ParentNode() {

        override fun onEnterNode(state: Game, rules: Rules): Command {
            // The !! throws if BlockContext is missing; isValid asserts that context for this
            // procedure.
            val ctx = state.getContext<BlockContext>()!!
            // FoulAppearanceRoll works against this context, and onExitNode reads its outcome and
            // then removes it.
            return AddContext(FoulAppearanceContext(ctx.attacker, ctx.defender))
        }

        override fun skipNodeFor(state: Game, rules: Rules): Node? {
            val ctx = state.getContext<BlockContext>()!!
            val defender = ctx.defender
            val hasFoulAppearanceSkill = defender.isSkillAvailable(SkillType.FOUL_APPEARANCE)
            // Returning null keeps this node; returning DetermineAssists moves on to that node
            // instead when the defender has no available Foul Appearance skill.
            return if (hasFoulAppearanceSkill) null else DetermineAssists
        }

        override fun getChildProcedure(
            state: Game,
            rules: Rules
        ): Procedure {
            return FoulAppearanceRoll
        }

        override fun onExitNode(state: Game, rules: Rules): Command {
            val ctx = state.getContext<BlockContext>()!!
            val foulAppearance = state.getContext<FoulAppearanceContext>()!!
            return buildCompositeCommand {
                // The context is removed before either branch, so it does not survive into later
                // nodes whether the roll passed or failed.
                add(RemoveContextUsingType(FoulAppearanceContext::class))
                if (foulAppearance.isSuccess) {
                    add(GotoNode(DetermineAssists))
                } else {
                    // On failure the block is marked as a turnover and the procedure exits at
                    // once, so no block dice are rolled and no result is chosen.
                    addAll(
                        UpdateContext(ctx.copy(turnOver = true)),
                        ExitProcedure()
                    )
                }
            }
        }
    }

    object DetermineAssists: ParentNode() {

        override fun getChildProcedure(state: Game, rules: Rules): Procedure {
            return SingleStandardBlockDetermineModifiers
        }

        override fun onExitNode(state: Game, rules: Rules): Command {
            // Assists are determined before RollBlockDice, and that order is fixed here.
            return GotoNode(RollBlockDice)
        }
    }

    object RollBlockDice: ParentNode() {

        override fun getChildProcedure(state: Game, rules: Rules): Procedure {
            return SingleStandardBlockRollDice
        }

        override fun onExitNode(state: Game, rules: Rules): Command {
            return GotoNode(SelectRerollType)
        }
    }

    object SelectRerollType: ParentNode() {

        override fun getChildProcedure(state: Game, rules: Rules): Procedure {
            return SingleStandardBlockChooseReroll
        }

        override fun onExitNode(state: Game, rules: Rules): Command {
            // The reroll context's state after SingleStandardBlockChooseReroll decides which of
            // the branches below is taken.
            val rerollContext = state.rerollContextOrNull
            return if (rerollContext == null) {
                // No reroll context exists, go straight to selecting the block result
                GotoNode(SelectBlockResult)
            } else if (rerollContext.rerollAborted) {
                // Reroll was aborted: reset the flag and select the reroll type again
                compositeCommandOf(
                    UpdateContext(rerollContext.copy(rerollAborted = false)),
                    GotoNode(SelectRerollType)
                )
            } else if (rerollContext.rerollAllowed) {
                // When a reroll is allowed, RerollDice runs next, and its exit may send control
                // back to this node for another choice.
                GotoNode(RerollDice)
            } else if (!rerollContext.rerollAllowed) {
                // No reroll is permitted, so the current dice stand and the result is chosen from
                // them.
                GotoNode(SelectBlockResult)
            } else {
                throw InvalidGameStateException("Unknown reroll state: $rerollContext")
            }

        }
    }

    object RerollDice: ParentNode() {

        override fun getChildProcedure(state: Game, rules: Rules): Procedure {
            return SingleStandardBlockRerollDice
        }

        override fun onExitNode(
            state: Game,
            rules: Rules
        ): Command {
            val ctx = state.getContext<BlockContext>()!!
            // The check runs on ctx.roll after the reroll; for example, if the rules still allow a
            // reroll, control returns to SelectRerollType, and otherwise it goes to
            // SelectBlockResult.
            val rerollAllowed = rules.isRerollAllowed(ctx.roll)
            return if (rerollAllowed) GotoNode(SelectRerollType) else GotoNode(SelectBlockResult)
        }
    }

    object SelectBlockResult: ParentNode() {

        override fun getChildProcedure(
            state: Game,
            rules: Rules
        ): Procedure {
            return SingleStandardBlockChooseResult
        }

        override fun onExitNode(state: Game, rules: Rules): Command {
            return GotoNode(ResolveBlockResult)
        }
    }

    object ResolveBlockResult: ParentNode() {

        override fun getChildProcedure(
            state: Game,
            rules: Rules,
        ): Procedure {
            // The chosen result is applied before Pile Driver and Hit and Run are offered.
            return SingleStandardBlockApplyResult
        }

        override fun onExitNode(state: Game, rules: Rules): Command {
            return GotoNode(ChooseToUsePileDriver)
        }
    }

    object ChooseToUsePileDriver: ParentNode() {

        override fun getChildProcedure(state: Game, rules: Rules): Procedure {
            return PileDriverStep
        }

        override fun onExitNode(state: Game, rules: Rules): Command {
            return GotoNode(ChooseToUseHitAndRun)
        }
    }

    object ChooseToUseHitAndRun: ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure {
            return HitAndRunStep
        }

        override fun onExitNode(state: Game, rules: Rules): Command {
            // Hit and Run is the last step, so leaving this node ends the procedure.
            return ExitProcedure()
        }
    }

    override fun onEnterProcedure(state: Game, rules: Rules): Command {
        val ctx = state.getContext<BlockContext>()!!
        // The reroll context carries the BLOCK type, the current block roll and the attacker, so
        // the reroll nodes can work against it.
        return AddContext(UseRerollContext(DiceRollType.BLOCK, ctx.roll, ctx.attacker))
    }

    override fun onExitProcedure(state: Game, rules: Rules): Command {
        val ctx = state.rerollContextOrNull
        // A null reroll context or one of another type throws here, so a context that this
        // procedure did not add is never removed.
        if (ctx?.type != DiceRollType.BLOCK) {
            throw InvalidGameStateException("Invalid reroll type for SingleStandardBlockStep: ${ctx?.type}")
        }
        // Removal by reference drops exactly the instance that was found, not every context of
        // that class.
        return RemoveContextUsingReference(ctx)
    }

    override fun isValid(state: Game, rules: Rules) {
        // Only BlockContext is checked; the reroll context is created by this procedure in
        // onEnterProcedure.
        state.assertContext<BlockContext>()
    }
}
