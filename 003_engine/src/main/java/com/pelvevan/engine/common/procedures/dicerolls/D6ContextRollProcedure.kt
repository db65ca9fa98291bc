package com.pelvevan.engine.common.procedures.dicerolls

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.procedures.SkillDecision
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.utils.InvalidGameStateException
import kotlin.reflect.KClass
import kotlin.reflect.cast

/**
 * A D6 of a player, with the player's rerolls, whose die and success are kept in the newest
 * context of type [C]: the roll of a catch, a pick-up, a dodge, a rush or a pass.
 */
abstract class D6ContextRollProcedure<C : ProcedureContext>(private val contextType: KClass<C>) : D6WithPlayerRerollProcedure() {
    abstract fun player(context: C): Player
    abstract fun roll(context: C): D6DieRoll?
    abstract fun isSuccess(context: C): Boolean?

    /** The context with the die that counts now, and whether it succeeds. */
    abstract fun withRoll(state: Game, rules: Rules, context: C, roll: D6DieRoll): C

    fun context(state: Game): C = contextType.cast(
        state.contexts.getContext(contextType) ?: throw InvalidGameStateException("Missing context of type: ${contextType.simpleName}")
    )

    override val initialNode: Node get() = RollDie

    override val RollDie: AbstractRollDie = object : AbstractRollDie(this) {
        override fun updateContext(state: Game, rules: Rules, result: D6Result): ProcedureContext =
            withRoll(state, rules, context(state), D6DieRoll.create(result))
    }

    override val ChooseReRollSource: AbstractChooseRerollSource = object : AbstractChooseRerollSource(this) {
        override fun getRerollData(state: Game, rules: Rules): RerollData =
            context(state).let { RerollData(player(it), roll(it)!!, isSuccess(it)) }
    }

    override val ReRollDie: AbstractReRollDie = object : AbstractReRollDie(this) {
        override fun updateContext(state: Game, rules: Rules, result: D6Result): ProcedureContext =
            context(state).let { withRoll(state, rules, it, roll(it)!!.copyReroll(state.rerollContext.source, result)) }
    }

    override fun isValid(state: Game, rules: Rules) { context(state) }

    override fun getActionOwner(state: Game): Player = player(context(state))

    override fun onEnterRollProcedure(state: Game, rules: Rules): Command? = null

    override fun onExitRollProcedure(state: Game, rules: Rules): Command? = null
}

/**
 * Whether the player of [procedure]'s roll uses [skill] before the die: used, [used] changes the
 * context; the die is rolled either way. [ifSkilled] asks it only of a player with the skill.
 */
open class SkillBeforeRoll<C : ProcedureContext>(
    private val procedure: D6ContextRollProcedure<C>,
    skill: SkillType,
    private val used: (C) -> C,
) : SkillDecision(skill) {
    override fun player(state: Game): Player = procedure.player(procedure.context(state))
    override fun use(state: Game, rules: Rules): Command = compositeCommandOf(UpdateContext(used(procedure.context(state))), GotoNode(procedure.RollDie))
    override fun decline(state: Game, rules: Rules): Command = GotoNode(procedure.RollDie)

    val ifSkilled: Node = object : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command =
            GotoNode(if (player(state).getSkill(skill) != null) this@SkillBeforeRoll else procedure.RollDie)
    }
}
