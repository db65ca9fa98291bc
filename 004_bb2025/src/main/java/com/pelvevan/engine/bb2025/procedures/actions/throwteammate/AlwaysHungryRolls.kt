/*
 * Two D6 rolls around a thrower's Always Hungry check: the thrower's hunger roll and the thrown
 * player's squirm-free roll, both kept in the shared AlwaysHungryContext for the caller to read.
 * Each one plugs a first-roll node, a reroll-source node and a reroll node into
 * D6WithPlayerRerollProcedure. The roll node stores the die and the flag derived from it, and the
 * reroll node replaces both from the new die. The context must already be present, since isValid
 * asserts it. The squirm roll only writes its own fields (squirmRoll, squirmedFree) and leaves the
 * hunger fields as they are.
 */
package com.pelvevan.engine.bb2025.procedures.actions.throwteammate

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.bb2025.context.AlwaysHungryContext
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.common.procedures.dicerolls.D6WithPlayerRerollProcedure
import com.pelvevan.engine.common.procedures.dicerolls.RerollData
import com.pelvevan.engine.common.reports.ReportSkillUsed
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.model.context.assertContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * The thrower's Always Hungry roll: on a 1 the thrower tries to eat the team-mate.
 */
object AlwaysHungryRoll : D6WithPlayerRerollProcedure() {
    override val rollType: DiceRollType = DiceRollType.ALWAYS_HUNGRY
    /**
     * A getter, so RollDie is read each time it is asked for and is not captured while the object
     * is still initialising, before the RollDie property declared below has been assigned.
     */
    override val initialNode: Node get() = RollDie

    /**
     * Reported once on entry, before the first die; a reroll runs through nodes of this same
     * procedure, so it does not report the skill again.
     */
    override fun onEnterRollProcedure(state: Game, rules: Rules): Command =
        ReportSkillUsed(state.getContext<AlwaysHungryContext>().thrower, SkillType.ALWAYS_HUNGRY)

    override fun onExitRollProcedure(state: Game, rules: Rules): Command? = null

    override fun isValid(state: Game, rules: Rules) = state.assertContext<AlwaysHungryContext>()

    /**
     * The thrower's team acts on this die, while the squirm roll below hands the die to the thrown
     * player instead.
     */
    override fun getActionOwner(state: Game): Player = state.getContext<AlwaysHungryContext>().thrower

    override val RollDie: AbstractRollDie = object : AbstractRollDie() {
        // Only a natural 1 sets isHungry; 2 to 6 leave it false.
        override fun updateContext(state: Game, rules: Rules, result: D6Result): ProcedureContext =
            state.getContext<AlwaysHungryContext>().copy(roll = D6DieRoll.create(result), isHungry = result.value == 1)
    }

    override val ChooseReRollSource: AbstractChooseRerollSource = object : AbstractChooseRerollSource() {
        override fun getRerollData(state: Game, rules: Rules): RerollData {
            val ctx = state.getContext<AlwaysHungryContext>()
            // The flag passed is the inverse of isHungry, so a 1 gives false and 2 to 6 give true,
            // matching squirmedFree in the squirm roll.
            return RerollData(ctx.thrower, ctx.roll!!, !ctx.isHungry)
        }
    }

    override val ReRollDie: AbstractReRollDie = object : AbstractReRollDie() {
        override fun updateContext(state: Game, rules: Rules, result: D6Result): ProcedureContext {
            val ctx = state.getContext<AlwaysHungryContext>()
            // isHungry is worked out from the new die alone, so a first 1 rerolled into a 4 leaves
            // the thrower not hungry; copyReroll builds the new D6DieRoll from the earlier one,
            // the reroll source and the new die.
            return ctx.copy(roll = ctx.roll!!.copyReroll(state.rerollContext.source, result), isHungry = result.value == 1)
        }
    }
}

/**
 * The thrown player's roll to squirm free of a hungry thrower: 2+ escapes, a 1 is eaten.
 */
object AlwaysHungrySquirmFreeRoll : D6WithPlayerRerollProcedure() {
    override val rollType: DiceRollType = DiceRollType.ALWAYS_HUNGRY_SQUIRM_FREE
    override val initialNode: Node get() = RollDie

    override fun onEnterRollProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitRollProcedure(state: Game, rules: Rules): Command? = null

    override fun isValid(state: Game, rules: Rules) = state.assertContext<AlwaysHungryContext>()

    override fun getActionOwner(state: Game): Player = state.getContext<AlwaysHungryContext>().thrownPlayer

    override val RollDie: AbstractRollDie = object : AbstractRollDie() {
        // Example: a 2 sets squirmedFree, and only a 1 leaves it false.
        override fun updateContext(state: Game, rules: Rules, result: D6Result): ProcedureContext =
            state.getContext<AlwaysHungryContext>().copy(squirmRoll = D6DieRoll.create(result), squirmedFree = result.value > 1)
    }

    override val ChooseReRollSource: AbstractChooseRerollSource = object : AbstractChooseRerollSource() {
        override fun getRerollData(state: Game, rules: Rules): RerollData {
            val ctx = state.getContext<AlwaysHungryContext>()
            return RerollData(ctx.thrownPlayer, ctx.squirmRoll!!, ctx.squirmedFree)
        }
    }

    override val ReRollDie: AbstractReRollDie = object : AbstractReRollDie() {
        override fun updateContext(state: Game, rules: Rules, result: D6Result): ProcedureContext {
            val ctx = state.getContext<AlwaysHungryContext>()
            // As with the hunger reroll, the new die alone decides squirmedFree, so a 1 rerolled
            // into a 3 frees the thrown player.
            return ctx.copy(squirmRoll = ctx.squirmRoll!!.copyReroll(state.rerollContext.source, result), squirmedFree = result.value > 1)
        }
    }
}
