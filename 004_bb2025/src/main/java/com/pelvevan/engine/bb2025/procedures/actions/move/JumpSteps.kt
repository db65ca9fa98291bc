package com.pelvevan.engine.bb2025.procedures.actions.move

import com.pelvevan.engine.actions.MoveType
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.flow
import com.pelvevan.engine.common.procedures.dicerolls.SkillBeforeRoll
import com.pelvevan.engine.common.procedures.actions.move.FumblerooskiDecision
import com.pelvevan.engine.common.procedures.dicerolls.D6ContextRollProcedure
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.JumpRollContext
import com.pelvevan.engine.model.context.MoveContext
import com.pelvevan.engine.model.context.RushRollContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.model.modifiers.SimpleDiceModifier
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.markedModifiers
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.rules.common.testAgainstAgility
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * The step of a jump: a Jump (MoveType JUMP) over a prone or stunned player; with MoveType LEAP a
 * player with Pogo Stick (PogoStep) or Leap (LeapStep) may jump over any square.
 */
fun jumpStep(context: JumpRollContext): Procedure = when {
    context.moveType == MoveType.JUMP -> JumpStep
    context.player.getSkill(SkillType.POGO_STICK) != null -> PogoStep
    context.player.getSkill(SkillType.LEAP) != null -> LeapStep
    else -> throw InvalidGameStateException("${context.player.name} cannot leap")
}

/** A negative modifier reduced by one, to a minimum of -1. */
private fun reduced(modifier: Int): Int = if (modifier <= -2) modifier + 1 else modifier

/**
 * A jump of the JumpRollContext's player over a square adjacent to it and to the free square it
 * lands in, two squares of movement: it lands, a ball carrier with Fumblerooski may leave the
 * ball behind, then come the rush rolls for the squares beyond its movement allowance (a failed
 * one ends the jump failed) and the jump roll: an agility test, -1 for each opponent marking the
 * square left or the one landed in, whichever are more.
 */
abstract class JumpStepProcedure : D6ContextRollProcedure<JumpRollContext>(JumpRollContext::class) {
    override val rollType: DiceRollType = DiceRollType.JUMP
    override val initialNode: Node get() = Land

    /** This step's Fumblerooski decision. */
    abstract val fumblerooski: Node

    /** `true` if [square], next to the jumping player and its landing square, may be jumped over. */
    abstract fun canJumpOver(state: Game, square: PitchCoordinate): Boolean

    /** The modifier of the jump roll. */
    open fun modifier(state: Game, context: JumpRollContext): Int =
        -maxOf(markedModifiers(state, context.player, context.from).size, markedModifiers(state, context.player, context.to).size)

    /** The node after the rush rolls. */
    open fun beforeRoll(state: Game): Node = RollDie

    override fun player(context: JumpRollContext): Player = context.player
    override fun roll(context: JumpRollContext): D6DieRoll? = context.roll
    override fun isSuccess(context: JumpRollContext): Boolean? = context.isSuccess

    override fun withRoll(state: Game, rules: Rules, context: JumpRollContext, roll: D6DieRoll): JumpRollContext =
        context.copy(roll = roll, isSuccess = testAgainstAgility(context.player, roll.result, listOf(SimpleDiceModifier(modifier(state, context), "jump"))))

    val Land: Node = object : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val context = context(state)
            val over = context.from.getSurroundingCoordinates(rules).filter { it.isAdjacent(context.to) }
            if (context.from.distanceTo(context.to) != 2 || over.none { canJumpOver(state, it) }) {
                throw InvalidGameStateException("${context.player.name} cannot jump to ${context.to}")
            }
            val move = state.getContext<MoveContext>()
            val fumble = context.player.hasBall() && context.player.getSkill(SkillType.FUMBLEROOSKI) != null
            return compositeCommandOf(
                SetPlayerLocation(context.player, context.to),
                UpdateContext(move.copy(squaresMoved = move.squaresMoved + 2, from = context.from)),
                GotoNode(if (fumble) fumblerooski else Rush),
            )
        }
    }

    /** One rush roll for each square of the jump beyond the movement allowance. */
    val Rush: Node = object : ParentNode() {
        override fun skipNodeFor(state: Game, rules: Rules): Node? {
            val context = context(state)
            val moved = state.getContext<MoveContext>().squaresMoved
            val rushes = moved - maxOf(context.player.move, moved - 2)
            return beforeRoll(state).takeIf { context.rushes >= rushes }
        }

        override fun onEnterNode(state: Game, rules: Rules): Command = AddContext(RushRollContext(context(state).player))
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = rules.flow.rushRoll

        override fun onExitNode(state: Game, rules: Rules): Command {
            val rush = state.getContext<RushRollContext>()
            val context = context(state)
            return compositeCommandOf(
                RemoveContextUsingType(RushRollContext::class),
                if (rush.isSuccess == true) compositeCommandOf(UpdateContext(context.copy(rushes = context.rushes + 1)), GotoNode(this))
                else compositeCommandOf(UpdateContext(context.copy(isSuccess = false)), ExitProcedure()),
            )
        }
    }
}

/** The Jump over a prone or stunned player; Very Long Legs may reduce a modifier of -2 or worse by one. */
object JumpStep : JumpStepProcedure() {
    val ChooseToUseFumblerooskiAfterJumpingToTargetSquare: Node = FumblerooskiDecision { Rush }
    override val fumblerooski: Node get() = ChooseToUseFumblerooskiAfterJumpingToTargetSquare

    override fun canJumpOver(state: Game, square: PitchCoordinate): Boolean = state.getPlayerAt(square)?.isStanding == false

    override fun modifier(state: Game, context: JumpRollContext): Int =
        super.modifier(state, context).let { if (context.veryLongLegs) reduced(it) else it }

    override fun beforeRoll(state: Game): Node {
        val context = context(state)
        val legs = context.player.getSkill(SkillType.VERY_LONG_LEGS) != null && reduced(modifier(state, context)) != modifier(state, context)
        return if (legs) ChooseToUseVeryLongLegs else RollDie
    }

    object ChooseToUseVeryLongLegs : SkillBeforeRoll<JumpRollContext>(JumpStep, SkillType.VERY_LONG_LEGS, { it.copy(veryLongLegs = true) })
}

/** A leap with Leap over any square; its modifier is reduced by one, to a minimum of -1. */
object LeapStep : JumpStepProcedure() {
    val ChooseToUseFumblerooskiAfterLeapingToTargetSquare: Node = FumblerooskiDecision { Rush }
    override val fumblerooski: Node get() = ChooseToUseFumblerooskiAfterLeapingToTargetSquare

    override fun canJumpOver(state: Game, square: PitchCoordinate): Boolean = true
    override fun modifier(state: Game, context: JumpRollContext): Int = reduced(super.modifier(state, context))
}

/** A leap with Pogo Stick over any square, ignoring the opponents marking either square. */
object PogoStep : JumpStepProcedure() {
    val ChooseToUseFumblerooskiAfterPogoToTargetSquare: Node = FumblerooskiDecision { Rush }
    override val fumblerooski: Node get() = ChooseToUseFumblerooskiAfterPogoToTargetSquare

    override fun canJumpOver(state: Game, square: PitchCoordinate): Boolean = true
    override fun modifier(state: Game, context: JumpRollContext): Int = 0
}
