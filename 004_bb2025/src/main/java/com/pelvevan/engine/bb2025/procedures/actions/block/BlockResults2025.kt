/*
 * Resolves two block results that need skill choices before anyone goes down or moves.
 * BothDown2025 asks the attacker and then the defender about Wrestle. It then either lays both
 * players down or knocks down each player without Block, and writes the turnover flag into the
 * BlockContext. Stumble2025 lets the defender choose Dodge and the attacker answer with Tackle,
 * leaving the outcome in StumbleContext. Both procedures read BlockContext on entry, so it must
 * already exist.
 */
package com.pelvevan.engine.bb2025.procedures.actions.block

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.buildCompositeCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.bb2025.procedures.actions.block.singleblock.SingleStandardBlockApplyResult
import com.pelvevan.engine.common.context.BlockContext
import com.pelvevan.engine.common.context.BothDownContext
import com.pelvevan.engine.common.procedures.SkillDecision
import com.pelvevan.engine.common.procedures.knockDownCommands
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.StumbleContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.isSkillAvailable
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * Both Down: the attacker, then the defender, with Wrestle may use it, and both are placed prone
 * without an armour roll (a turnover only if the attacker held the ball). Otherwise each player without Block is knocked
 * down; a knocked down attacker is a turnover.
 */
object BothDown2025 : Procedure() {
    override val initialNode: Node = CheckWrestle

    override fun onEnterProcedure(state: Game, rules: Rules): Command =
        state.getContext<BlockContext>().let { AddContext(BothDownContext(it.attacker, it.defender)) }

    /**
     * BothDownContext lives only for this procedure; the turnover verdict survives in
     * BlockContext.
     */
    override fun onExitProcedure(state: Game, rules: Rules): Command = RemoveContextUsingType(BothDownContext::class)

    object CheckWrestle : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command = state.getContext<BothDownContext>().let {
            GotoNode(
                when {
                    // The attacker is asked first. The defender is asked only when the attacker
                    // lacks Wrestle or declines it (see AttackerChooseToUseWrestle.decline).
                    it.attacker.isSkillAvailable(SkillType.WRESTLE) -> AttackerChooseToUseWrestle
                    it.defender.isSkillAvailable(SkillType.WRESTLE) -> DefenderChooseToUseWrestle
                    else -> ResolveBothDown
                }
            )
        }
    }

    object AttackerChooseToUseWrestle : SkillDecision(SkillType.WRESTLE) {
        override fun player(state: Game): Player = state.getContext<BothDownContext>().attacker
        override fun use(state: Game, rules: Rules): Command =
            compositeCommandOf(UpdateContext(state.getContext<BothDownContext>().copy(attackerUsesWrestle = true)), GotoNode(ResolveBothDown))
        override fun decline(state: Game, rules: Rules): Command =
            GotoNode(if (state.getContext<BothDownContext>().defender.isSkillAvailable(SkillType.WRESTLE)) DefenderChooseToUseWrestle else ResolveBothDown)
    }

    object DefenderChooseToUseWrestle : SkillDecision(SkillType.WRESTLE) {
        override fun player(state: Game): Player = state.getContext<BothDownContext>().defender
        override fun use(state: Game, rules: Rules): Command =
            compositeCommandOf(UpdateContext(state.getContext<BothDownContext>().copy(defenderUsesWrestle = true)), GotoNode(ResolveBothDown))
        override fun decline(state: Game, rules: Rules): Command = GotoNode(ResolveBothDown)
    }

    object ResolveBothDown : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val ctx = state.getContext<BothDownContext>()
            val block = state.getContext<BlockContext>()
            val wrestle = ctx.attackerUsesWrestle || ctx.defenderUsesWrestle
            // With Wrestle both players go down whatever their skills; without it, Block keeps a
            // player up. Example: an attacker with Block and a defender without gives down =
            // [defender] only.
            val down = listOf(ctx.attacker, ctx.defender).filter { wrestle || !it.isSkillAvailable(SkillType.BLOCK) }
            return buildCompositeCommand {
                // Each player in down is passed to goDown together with the other player of the
                // pair as the second argument.
                down.forEach { add(if (wrestle) knockDownCommands(it) else SingleStandardBlockApplyResult.goDown(it, if (it == ctx.attacker) ctx.defender else ctx.attacker)) }
                // With Wrestle, a turnover comes only from the attacker holding the ball; without
                // it, from the attacker being in down. In the example above turnOver is false; if
                // neither player has Block it is true.
                add(UpdateContext(block.copy(turnOver = if (wrestle) ctx.attacker.hasBall() else ctx.attacker in down)))
                add(ExitProcedure())
            }
        }
    }
}

/**
 * Stumble: a defender with Dodge may use it to stay on its feet when pushed, unless the attacker
 * then uses Tackle. The result is left in the [StumbleContext].
 */
object Stumble2025 : Procedure() {
    override val initialNode: Node = CheckDodge

    override fun onEnterProcedure(state: Game, rules: Rules): Command =
        state.getContext<BlockContext>().let { AddContext(StumbleContext(it.attacker, it.defender)) }

    /**
     * StumbleContext is not removed here, so the defenderDodges result stays readable after the
     * procedure ends.
     */
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    object CheckDodge : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command =
            if (state.getContext<StumbleContext>().defender.getSkill(SkillType.DODGE) != null) GotoNode(ChooseToUseDodge) else ExitProcedure()
    }

    object ChooseToUseDodge : SkillDecision(SkillType.DODGE) {
        override fun player(state: Game): Player = state.getContext<StumbleContext>().defender
        override fun use(state: Game, rules: Rules): Command = state.getContext<StumbleContext>().let {
            // Tackle is offered only after Dodge was used, since its only effect here is to cancel
            // it.
            compositeCommandOf(UpdateContext(it.copy(defenderDodges = true)), if (it.attacker.isSkillAvailable(SkillType.TACKLE)) GotoNode(ChooseToUseTackle) else ExitProcedure())
        }
        override fun decline(state: Game, rules: Rules): Command = ExitProcedure()
    }

    object ChooseToUseTackle : SkillDecision(SkillType.TACKLE) {
        override fun player(state: Game): Player = state.getContext<StumbleContext>().attacker
        override fun use(state: Game, rules: Rules): Command =
            compositeCommandOf(UpdateContext(state.getContext<StumbleContext>().copy(defenderDodges = false)), ExitProcedure())
        override fun decline(state: Game, rules: Rules): Command = ExitProcedure()
    }
}
