/*
 * Offers a fouler with Chainsaw the choice to start it before the armour roll. The ChainsawContext
 * is added only when the skill is used, and it is removed after the ChainsawRoll child. The
 * outcome either sets the FoulContext's armour modifier or knocks the fouler down with a standard
 * turnover. A fouler without the skill, or one that declines it, leaves the FoulContext unchanged.
 */
package com.pelvevan.engine.bb2025.procedures.actions.foul

import com.pelvevan.engine.bb2025.procedures.actions.block.ChainsawRoll
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.commands.SetTurnOver
import com.pelvevan.engine.common.context.ChainsawContext
import com.pelvevan.engine.common.context.FoulContext
import com.pelvevan.engine.common.procedures.SkillDecision
import com.pelvevan.engine.common.procedures.knockDownCommands
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.isSkillAvailable
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * Before the foul's armour roll a fouler with a chainsaw may start it ([ChainsawRoll]): on 2+ the
 * armour roll gets +3; a kickback knocks the fouler down, a turnover, and the foul is over
 * ([FoulContext.armourModifier] stays unset, the fouler is no longer standing).
 */
object ChainsawFoulStep : Procedure() {
    /**
     * Starts with a skill check, so a fouler without Chainsaw is never asked.
     */
    override val initialNode: Node = CheckChainsaw

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    object CheckChainsaw : ComputationNode() {
        /**
         * isSkillAvailable decides the branch; a fouler without the skill exits at once.
         */
        override fun apply(state: Game, rules: Rules): Command =
            if (state.getContext<FoulContext>().fouler.isSkillAvailable(SkillType.CHAINSAW)) GotoNode(ChooseToUseChainsaw) else ExitProcedure()
    }

    /**
     * SkillDecision supplies the use or decline choice for the fouler returned by player.
     */
    object ChooseToUseChainsaw : SkillDecision(SkillType.CHAINSAW) {
        override fun player(state: Game): Player = state.getContext<FoulContext>().fouler
        override fun use(state: Game, rules: Rules): Command =
            state.getContext<FoulContext>().let { compositeCommandOf(AddContext(ChainsawContext(it.fouler, it.victim)), GotoNode(Roll)) }
        /**
         * Declining adds no context, so nothing needs to be removed.
         */
        override fun decline(state: Game, rules: Rules): Command = ExitProcedure()
    }

    /**
     * Runs ChainsawRoll on the context added by use, then applies its outcome.
     */
    object Roll : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = ChainsawRoll
        /**
         * Only isSuccess == true counts as success; false and null both lead to the knockdown and
         * the turnover. The ChainsawContext is removed on both branches.
         */
        override fun onExitNode(state: Game, rules: Rules): Command {
            val foul = state.getContext<FoulContext>()
            return compositeCommandOf(
                if (state.getContext<ChainsawContext>().isSuccess == true) UpdateContext(foul.copy(armourModifier = 3))
                else compositeCommandOf(knockDownCommands(foul.fouler), SetTurnOver(TurnOver.STANDARD)),
                RemoveContextUsingType(ChainsawContext::class),
                ExitProcedure(),
            )
        }
    }
}
