/*
 * Resolves a foul in steps sharing a RiskingInjuryContext that exists only while this procedure
 * runs: RollArmour runs ArmourRoll, RollInjury runs InjuryRoll only when the armour broke, and
 * CheckSentOff then looks for a double on the armour dice. On a double the fouler is sent off, or,
 * with Sneaky Git, its coach is asked first.
 */
package com.pelvevan.engine.common.procedures.actions.foul

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.commands.SetTurnOver
import com.pelvevan.engine.common.context.FoulContext
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.procedures.SkillDecision
import com.pelvevan.engine.common.procedures.tables.injury.ArmourRoll
import com.pelvevan.engine.common.procedures.tables.injury.InjuryRoll
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * The foul of the FoulContext: the victim's armour roll (ArmourRoll), with the assists' difference
 * and the foul's armour modifier, and if the armour breaks its injury roll (InjuryRoll). A double
 * on the armour roll gets the fouler sent off, a turnover, unless it uses Sneaky Git.
 */
object FoulStep : Procedure() {
    override val initialNode: Node = RollArmour

    /**
     * The armour modifier is assists for minus assists against plus the foul's own modifier, e.g.
     * 2 offensive, 1 defensive and +1 give +2.
     */
    override fun onEnterProcedure(state: Game, rules: Rules): Command = state.getContext<FoulContext>().let {
        AddContext(RiskingInjuryContext(it.victim, it.fouler, armourModifier = it.offensiveAssists - it.defensiveAssists + it.armourModifier))
    }

    override fun onExitProcedure(state: Game, rules: Rules): Command = RemoveContextUsingType(RiskingInjuryContext::class)

    /**
     * armourBroken must be exactly true to roll injury; false or null go straight to the send-off
     * check.
     */
    object RollArmour : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = ArmourRoll
        override fun onExitNode(state: Game, rules: Rules): Command =
            GotoNode(if (state.getContext<RiskingInjuryContext>().armourBroken == true) RollInjury else CheckSentOff)
    }

    object RollInjury : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = InjuryRoll
        /**
         * Both paths end in CheckSentOff, so a double sends the fouler off whether or not the
         * armour broke.
         */
        override fun onExitNode(state: Game, rules: Rules): Command = GotoNode(CheckSentOff)
    }

    object CheckSentOff : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            // ArmourRoll is expected to have stored two dice; the !! throws if it did not.
            val dice = state.getContext<RiskingInjuryContext>().armourRoll!!
            return when {
                // Different values on the two dice end the foul: e.g. 3 and 5 exit, while 4 and 4
                // go on.
                dice[0].value != dice[1].value -> ExitProcedure()
                // Having Sneaky Git at all is enough to ask; the SkillDecision then reports and
                // applies the choice.
                state.getContext<FoulContext>().fouler.getSkill(SkillType.SNEAKY_GIT) != null -> GotoNode(ChooseToUseSneakyGit)
                else -> sendOff(state)
            }
        }
    }

    object ChooseToUseSneakyGit : SkillDecision(SkillType.SNEAKY_GIT) {
        override fun player(state: Game): Player = state.getContext<FoulContext>().fouler
        /**
         * Using Sneaky Git only exits, so the fouler stays on the pitch.
         */
        override fun use(state: Game, rules: Rules): Command = ExitProcedure()
        override fun decline(state: Game, rules: Rules): Command = sendOff(state)
    }

    /** The referee sends the fouler off: a turnover. */
    fun sendOff(state: Game): Command {
        val fouler = state.getContext<FoulContext>().fouler
        // The ball is dropped on the ground only if the fouler holds one, the entry being null
        // otherwise, and this comes before the fouler is BANNED and moved to the Dogout.
        return compositeCommandOf(
            SimpleReport("${fouler.name} is sent off"),
            fouler.ball?.let { SetBallState.onGround(it) },
            SetPlayerState(fouler, PlayerDogoutState.BANNED, false),
            SetTurnOver(TurnOver.STANDARD),
            SetPlayerLocation(fouler, Dogout),
            ExitProcedure(),
        )
    }
}
