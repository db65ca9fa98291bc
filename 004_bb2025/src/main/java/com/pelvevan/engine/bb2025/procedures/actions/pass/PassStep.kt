package com.pelvevan.engine.bb2025.procedures.actions.pass

import com.pelvevan.engine.common.procedures.SkillDecision
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.D8Result
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallLocation
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.context.PassContext
import com.pelvevan.engine.common.context.PassResult
import com.pelvevan.engine.common.procedures.Bounce
import com.pelvevan.engine.common.procedures.BounceLooseBallNode
import com.pelvevan.engine.common.procedures.CatchBallNode
import com.pelvevan.engine.common.procedures.canCatch
import com.pelvevan.engine.common.procedures.dicerolls.D6ContextRollProcedure
import com.pelvevan.engine.common.procedures.turnOverUnlessHeldBy
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.BallState
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.markedModifiers
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
import com.pelvevan.engine.utils.InvalidGameStateException
import com.pelvevan.engine.utils.sum

/**
 * The passing ability test of the PassContext's thrower: a natural 1 is a fumble, a natural 6 or
 * the D6 plus the range modifier and -1 for each opponent marking the thrower reaching the
 * thrower's passing ability is accurate; otherwise a modified 1 or less is wildly inaccurate and
 * the rest inaccurate. A player without passing ability passes accurately on a 6 only.
 */
object PassRoll : D6ContextRollProcedure<PassContext>(PassContext::class) {
    override val rollType: DiceRollType = DiceRollType.PASS

    override fun player(context: PassContext): Player = context.thrower
    override fun roll(context: PassContext): D6DieRoll? = context.roll
    override fun isSuccess(context: PassContext): Boolean? = context.isSuccess

    override fun withRoll(state: Game, rules: Rules, context: PassContext, roll: D6DieRoll): PassContext {
        val d6 = roll.result.value
        val modified = d6 + context.range.modifier + markedModifiers(state, context.thrower).sum()
        val result = when {
            d6 == 1 -> PassResult.FUMBLE
            d6 == 6 || modified >= (context.thrower.passing ?: 7) -> PassResult.ACCURATE
            modified <= 1 -> PassResult.WILDLY_INACCURATE
            else -> PassResult.INACCURATE
        }
        return context.copy(roll = roll, isSuccess = result == PassResult.ACCURATE, result = result)
    }
}

/**
 * A pass thrown to the target of the PassContext: the pass roll (PassRoll); a fumble bounces from
 * the thrower's square; an accurate pass reaches the target; an inaccurate one scatters three
 * times from it (three D8) and a wildly inaccurate one deviates from the thrower (a D8 for the
 * direction, then a D6 for the distance). A standing player where the ball comes down tries to catch it, else it
 * bounces. Unless a player of the thrower's team ends up holding the ball, it is a turnover. A
 * thrower with Safe Pass may keep a fumbled ball.
 */
object PassStep : Procedure() {
    override val initialNode: Node = RollPass

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    object RollPass : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = PassRoll
        override fun onExitNode(state: Game, rules: Rules): Command = GotoNode(ResolvePass)
    }

    object ResolvePass : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val context = state.getContext<PassContext>()
            val ball = context.thrower.ball ?: throw InvalidGameStateException("${context.thrower.name} has no ball to pass")
            val report = SimpleReport("${context.thrower.name} passes to ${context.target}: ${context.result}")
            return when (context.result!!) {
                PassResult.FUMBLE -> compositeCommandOf(
                    report,
                    if (context.thrower.getSkill(SkillType.SAFE_PASS) != null) GotoNode(ChooseToUseSafePass) else fumble(state),
                )
                PassResult.ACCURATE -> compositeCommandOf(report, SetBallState(ball, BallState.IN_AIR), SetBallLocation(ball, context.target), GotoNode(Land))
                else -> compositeCommandOf(report, SetBallState(ball, BallState.IN_AIR), GotoNode(Deviate))
            }
        }
    }

    /** The fumbled ball bounces from the thrower's square. */
    fun fumble(state: Game): Command = compositeCommandOf(SetBallState.bouncing(state.getContext<PassContext>().thrower.ball!!), GotoNode(BouncePass))

    object ChooseToUseSafePass : SkillDecision(SkillType.SAFE_PASS) {
        override fun player(state: Game): Player = state.getContext<PassContext>().thrower
        override fun use(state: Game, rules: Rules): Command = GotoNode(End)
        override fun decline(state: Game, rules: Rules): Command = fumble(state)
    }

    /** Three D8 (one DiceRollResults) for an inaccurate pass; a D8 for a wildly inaccurate one. */
    object Deviate : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<PassContext>().thrower.team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val context = state.getContext<PassContext>()
            if (context.result == PassResult.WILDLY_INACCURATE) {
                val d8 = action as? D8Result ?: throw InvalidGameStateException("Expected a D8Result: $action")
                return compositeCommandOf(UpdateContext(context.copy(deviation = d8)), GotoNode(DeviateDistance))
            }
            val dice = (action as? DiceRollResults)?.rolls
            if (dice == null || dice.size != 3 || dice.any { it !is D8Result }) throw InvalidGameStateException("Expected three D8: $action")
            val landing = dice.fold(context.target) { square, d8 -> square.move(Bounce.direction(d8 as D8Result)) }
            return compositeCommandOf(SetBallLocation(state.ball, landing), GotoNode(Land))
        }
    }

    /** How far a wildly inaccurate pass flies from the thrower: a D6. */
    object DeviateDistance : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<PassContext>().thrower.team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val d6 = action as? D6Result ?: throw InvalidGameStateException("Expected a D6Result: $action")
            val context = state.getContext<PassContext>()
            return compositeCommandOf(SetBallLocation(state.ball, context.thrower.coordinates.move(Bounce.direction(context.deviation!!), d6.value)), GotoNode(Land))
        }
    }

    object Land : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val square = state.ball.location as PitchCoordinate
            return when {
                !square.isOnPitch(rules) -> compositeCommandOf(SetBallState.outOfBounds(state.ball), GotoNode(End))
                state.getPlayerAt(square)?.canCatch() == true -> GotoNode(CatchPass)
                else -> compositeCommandOf(SetBallState.bouncing(state.ball), GotoNode(BouncePass))
            }
        }
    }

    val CatchPass: Node = CatchBallNode { state -> if (state.ball.state == BallState.CARRIED) GotoNode(End) else GotoNode(BouncePass) }

    val BouncePass: Node = BounceLooseBallNode { GotoNode(End) }

    object End : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command =
            compositeCommandOf(turnOverUnlessHeldBy(state, state.getContext<PassContext>().thrower.team), ExitProcedure())
    }
}
