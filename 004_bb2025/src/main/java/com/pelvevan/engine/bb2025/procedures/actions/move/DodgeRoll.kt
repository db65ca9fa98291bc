/*
 * Defines the dodge and rush rolls as D6ContextRollProcedure subclasses. Each maps its context's
 * player, roll and isSuccess fields for the shared roll flow. Each withRoll stores the new die and
 * works out success from it. Only the dodge starts at a skill decision, Two Heads, whose use sets
 * a flag that withRoll reads later.
 */
package com.pelvevan.engine.bb2025.procedures.actions.move

import com.pelvevan.engine.common.procedures.dicerolls.D6ContextRollProcedure
import com.pelvevan.engine.common.procedures.dicerolls.SkillBeforeRoll
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.DodgeRollContext
import com.pelvevan.engine.model.context.RushRollContext
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.markedModifiers
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
import com.pelvevan.engine.rules.common.testAgainstAgility

import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.modifiers.SimpleDiceModifier
import com.pelvevan.engine.rules.common.skills.SkillType
/**
 * The dodge roll of a player leaving the opponents' tackle zones: an agility test, -1 for each
 * opponent marking the square it moves to, +1 if the player uses Two Heads.
 */
object DodgeRoll : D6ContextRollProcedure<DodgeRollContext>(DodgeRollContext::class) {
    /**
     * Tags the roll as DODGE for the shared roll flow.
     */
    override val rollType: DiceRollType = DiceRollType.DODGE

    /**
     * A getter, so ChooseToUseTwoHeads, which takes DodgeRoll as an argument, is not read while
     * DodgeRoll itself is still being initialised.
     */
    override val initialNode: Node get() = ChooseToUseTwoHeads.ifSkilled

    /**
     * Using Two Heads only sets twoHeads in the context; the +1 is applied in withRoll.
     */
    object ChooseToUseTwoHeads : SkillBeforeRoll<DodgeRollContext>(DodgeRoll, SkillType.TWO_HEADS, { it.copy(twoHeads = true) })

    override fun player(context: DodgeRollContext): Player = context.player
    override fun roll(context: DodgeRollContext): D6DieRoll? = context.roll
    override fun isSuccess(context: DodgeRollContext): Boolean? = context.isSuccess

    /**
     * Marking is counted at the destination square, context.to. takeIf yields null without Two
     * Heads, and listOfNotNull drops that null. Example: two opponents mark the destination and
     * Two Heads is used, giving two -1 modifiers and one +1.
     */
    override fun withRoll(state: Game, rules: Rules, context: DodgeRollContext, roll: D6DieRoll): DodgeRollContext =
        context.copy(roll = roll, isSuccess = testAgainstAgility(context.player, roll.result, markedModifiers(state, context.player, context.to) +
            listOfNotNull(SimpleDiceModifier(1, "Two Heads").takeIf { context.twoHeads })))
}

/**
 * The rush roll of a player moving beyond its movement allowance: a D6 of 2 or more.
 */
object RushRoll : D6ContextRollProcedure<RushRollContext>(RushRollContext::class) {
    /**
     * Tags the roll as GO_FOR_IT.
     */
    override val rollType: DiceRollType = DiceRollType.GO_FOR_IT

    override fun player(context: RushRollContext): Player = context.player
    override fun roll(context: RushRollContext): D6DieRoll? = context.roll
    override fun isSuccess(context: RushRollContext): Boolean? = context.isSuccess

    /**
     * No modifiers are applied here: a natural 1 fails, and 2 to 6 succeed.
     */
    override fun withRoll(state: Game, rules: Rules, context: RushRollContext, roll: D6DieRoll): RushRollContext =
        context.copy(roll = roll, isSuccess = roll.result.value >= 2)
}
