/*
 * Resolves the armour roll of the player at risk. RollArmour reads two D6, stores them and the
 * outcome in the RiskingInjuryContext and reports it. It then exits or goes to one skill decision,
 * and either decision can only turn held armour into broken. readTwoD6, injuryRollOwner and
 * dirtyPlayer are also used by InjuryRoll.
 */
package com.pelvevan.engine.common.procedures.tables.injury

import com.pelvevan.engine.commands.SetSkillUsed
import com.pelvevan.engine.common.context.FoulContext
import com.pelvevan.engine.model.isSkillAvailable
import com.pelvevan.engine.rules.common.skills.Skill
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.procedures.SkillDecision
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.utils.InvalidGameStateException

/** Two D6 given as one DiceRollResults. */
fun readTwoD6(action: GameAction): List<D6Result> {
    // Any action that is not a DiceRollResults gives null here, so it fails the same check as a
    // wrong count.
    val dice = (action as? DiceRollResults)?.rolls
    // Any count other than two, or any die that is not a D6, throws, so callers may index dice[0]
    // and dice[1].
    if (dice == null || dice.size != 2 || dice.any { it !is D6Result }) throw InvalidGameStateException("Expected two D6: $action")
    return dice.map { it as D6Result }
}

/** The coach who rolls against the player at risk: the one who caused it, else the opponent. */
fun injuryRollOwner(state: Game): Team = state.getContext<RiskingInjuryContext>().let { it.causedBy?.team ?: state.otherTeam(it.player.team) }

/** The fouler's Dirty Player, while its foul is rolled and the fouler may still use it. */
fun dirtyPlayer(state: Game): Skill<*>? {
    // There is no FoulContext outside a foul, so Dirty Player is never offered there.
    val fouler = state.contexts.getContext(FoulContext::class)?.fouler ?: return null
    // The skill counts only while it is still available and the fouler is the player who caused
    // the risk; otherwise the result is null.
    return fouler.getSkill(SkillType.DIRTY_PLAYER)?.takeIf { fouler.isSkillAvailable(SkillType.DIRTY_PLAYER) && fouler == state.getContext<RiskingInjuryContext>().causedBy }
}

/**
 * The armour roll of the player in the RiskingInjuryContext: two D6 plus the armour modifier
 * break the armour when they beat the player's armour value. A roll of 8+ that holds breaks it
 * all the same if the player who caused it uses Claws; a fouler may use Dirty Player for +1.
 */
object ArmourRoll : Procedure() {
    override val initialNode: Node = RollArmour
    override val rollType: DiceRollType = DiceRollType.ARMOUR

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    object RollArmour : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = injuryRollOwner(state)

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val dice = readTwoD6(action)
            val context = state.getContext<RiskingInjuryContext>()
            // Armour breaks only when the total beats the value. Dice of 4 and 4 with modifier 1
            // against armour 9 make 9, so the armour holds.
            val broken = dice.sumOf { it.value } + context.armourModifier > context.player.armour
            // Claws looks at the raw dice without the modifier and only after the armour held.
            // Dice of 3 and 5 make 8, which is enough even against armour 10.
            val claws = !broken && dice.sumOf { it.value } >= 8 && context.causedBy?.getSkill(SkillType.CLAWS) != null
            // Dirty Player is offered only when the extra 1 would break the armour. Against armour
            // 8, a total of 8 gets the offer because 9 breaks; a total of 7 does not.
            val dirty = !broken && dirtyPlayer(state) != null && dice.sumOf { it.value } + context.armourModifier + 1 > context.player.armour
            // Claws is asked first. Its decline exits the procedure, so when both skills apply
            // only Claws is offered.
            return compositeCommandOf(
                UpdateContext(context.copy(armourRoll = dice, armourBroken = broken)),
                SimpleReport("${context.player.name}: armour ${if (broken) "broken" else "holds"} (${dice.map { it.value }})"),
                if (claws) GotoNode(ChooseToUseClaws) else if (dirty) GotoNode(ChooseToUseDirtyPlayer) else ExitProcedure(),
            )
        }
    }

    object ChooseToUseClaws : SkillDecision(SkillType.CLAWS) {
        /**
         * This is non-null here, because RollArmour only comes to this node when causedBy has
         * Claws.
         */
        override fun player(state: Game): Player = state.getContext<RiskingInjuryContext>().causedBy!!
        override fun use(state: Game, rules: Rules): Command =
            compositeCommandOf(UpdateContext(state.getContext<RiskingInjuryContext>().copy(armourBroken = true)), ExitProcedure())
        override fun decline(state: Game, rules: Rules): Command = ExitProcedure()
    }

    object ChooseToUseDirtyPlayer : SkillDecision(SkillType.DIRTY_PLAYER) {
        override fun player(state: Game): Player = state.getContext<FoulContext>().fouler
        /**
         * Marks the skill used and breaks the armour. The stored dice and armourModifier keep
         * their rolled values.
         */
        override fun use(state: Game, rules: Rules): Command = compositeCommandOf(
            SetSkillUsed(dirtyPlayer(state)!!, true),
            UpdateContext(state.getContext<RiskingInjuryContext>().copy(armourBroken = true)),
            ExitProcedure(),
        )
        override fun decline(state: Game, rules: Rules): Command = ExitProcedure()
    }
}
