/*
 * Resolves a Throw Team-mate from the accuracy roll to where the thrown player ends up.
 * ThrowTeamMateContext holds the shared state: the accuracy roll writes its result there, and each
 * scatter, swoop or fumble rewrites target until Land accepts a square. Land either sends the
 * player to the crowd, scatters it again off an occupied square, or places it and starts the
 * landing roll. A failed landing adds a RiskingInjuryContext and runs the rules' falling-over
 * procedure, then bounces any loose ball. For a swoop, SwoopStep works on its own SwoopContext,
 * which the Swoop node adds before the step and removes after it, copying any landing square into
 * target.
 */
package com.pelvevan.engine.bb2025.procedures.actions.throwteammate

import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.actions.D8Result
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.bb2025.context.SwoopContext
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallLocation
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.commands.SetTurnOver
import com.pelvevan.engine.common.context.PassResult
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.context.ThrowTeamMateContext
import com.pelvevan.engine.common.flow
import com.pelvevan.engine.common.procedures.Bounce
import com.pelvevan.engine.common.procedures.BounceLooseBallNode
import com.pelvevan.engine.common.procedures.SkillDecision
import com.pelvevan.engine.common.procedures.bouncingBall
import com.pelvevan.engine.common.procedures.dicerolls.D6ContextRollProcedure
import com.pelvevan.engine.common.procedures.dicerolls.SkillBeforeRoll
import com.pelvevan.engine.common.procedures.turnOverUnlessHeldBy
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.model.modifiers.SimpleDiceModifier
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.markedModifiers
import com.pelvevan.engine.rules.common.procedures.D6DieRoll
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.rules.common.testAgainstAgility
import com.pelvevan.engine.utils.InvalidGameStateException
import com.pelvevan.engine.utils.sum

/**
 * The accuracy roll of a Throw Team-mate (ThrowTeamMateContext): a natural 1 or a modified 1 or
 * less is a fumble; a natural 6 or the D6 plus the range modifier, -1 for each opponent marking
 * the thrower and +1 if the thrower uses Strong Arm reaching its passing ability is a superb
 * throw (ACCURATE); the rest is subpar (INACCURATE).
 */
object ThrowTeammateAccuracyRoll : D6ContextRollProcedure<ThrowTeamMateContext>(ThrowTeamMateContext::class) {
    override val rollType: DiceRollType = DiceRollType.THROW_TEAM_MATE
    override val initialNode: Node get() = ChooseToUseStrongArm.ifSkilled

    /**
     * The lambda only sets strongArm; withRoll turns that flag into the +1.
     */
    object ChooseToUseStrongArm : SkillBeforeRoll<ThrowTeamMateContext>(ThrowTeammateAccuracyRoll, SkillType.STRONG_ARM, { it.copy(strongArm = true) })

    override fun player(context: ThrowTeamMateContext): Player = context.thrower
    override fun roll(context: ThrowTeamMateContext): D6DieRoll? = context.roll
    override fun isSuccess(context: ThrowTeamMateContext): Boolean? = context.isSuccess

    override fun withRoll(state: Game, rules: Rules, context: ThrowTeamMateContext, roll: D6DieRoll): ThrowTeamMateContext {
        val d6 = roll.result.value
        // The range band comes from the distance between thrower and target, and its modifier is
        // added to the die.
        val range = rules.flow.rangeRuler.getRange(context.thrower.coordinates.distanceTo(context.target!!))!!
        val modified = d6 + range.modifier + markedModifiers(state, context.thrower).sum() + if (context.strongArm) 1 else 0
        val result = when {
            // Checked first, so a natural 1 fumbles whatever the modifiers; a natural 6 never
            // fumbles. Example: a 2 with a -1 range modifier and one marker gives 0, a fumble.
            d6 == 1 || (d6 != 6 && modified <= 1) -> PassResult.FUMBLE
            // With no passing value, 7 is used, so only a natural 6 is ACCURATE. Example: passing
            // 3, a 3 with range 0 and Strong Arm gives 4, which is ACCURATE.
            d6 == 6 || modified >= (context.thrower.passing ?: 7) -> PassResult.ACCURATE
            else -> PassResult.INACCURATE
        }
        return context.copy(roll = roll, isSuccess = result == PassResult.ACCURATE, result = result)
    }
}

/**
 * The landing roll of the thrown player: an agility test, -1 for each opponent marking the square
 * it comes down in.
 */
object LandingRoll : D6ContextRollProcedure<ThrowTeamMateContext>(ThrowTeamMateContext::class) {
    override val rollType: DiceRollType = DiceRollType.LANDING

    override fun player(context: ThrowTeamMateContext): Player = context.thrownPlayer!!
    override fun roll(context: ThrowTeamMateContext): D6DieRoll? = context.landingRoll
    override fun isSuccess(context: ThrowTeamMateContext): Boolean? = context.hasLanded

    /**
     * Markers are counted at target, the square Land has just placed the thrown player in.
     */
    override fun withRoll(state: Game, rules: Rules, context: ThrowTeamMateContext, roll: D6DieRoll): ThrowTeamMateContext =
        context.copy(landingRoll = roll, hasLanded = testAgainstAgility(context.thrownPlayer!!, roll.result, markedModifiers(state, context.thrownPlayer!!, context.target!!)))
}

/**
 * The throw of the ThrowTeamMateContext's team-mate at its target: the accuracy roll; a fumbled
 * team-mate comes down in its own square, a superb throw scatters once from the target (not at
 * all if the thrower uses Bullseye), a subpar one three times (a D8 each); a thrown player with
 * Swoop may swoop instead of scattering (SwoopStep). Coming down on another player it scatters
 * once more; off the pitch it lands in the crowd (to the reserves). Then it makes its landing
 * roll, and falls over if that fails. A thrown ball carrier who loses the ball causes a turnover
 * unless its team catches it.
 */
object ThrowPlayerStep : Procedure() {
    override val initialNode: Node = RollAccuracy

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    private fun Game.throwContext() = getContext<ThrowTeamMateContext>()

    object RollAccuracy : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = ThrowTeammateAccuracyRoll
        override fun onExitNode(state: Game, rules: Rules): Command {
            val context = state.throwContext()
            val report = SimpleReport("${context.thrower.name} throws ${context.thrownPlayer!!.name} to ${context.target}: ${context.result}")
            return compositeCommandOf(report, when (context.result!!) {
                // A fumble sets target to the thrown player's own square; Land excludes the thrown
                // player when checking who stands there, so the player lands in place and still
                // makes the landing roll.
                PassResult.FUMBLE -> compositeCommandOf(UpdateContext(context.copy(target = context.thrownPlayer!!.coordinates)), GotoNode(Land))
                // Only a thrower with Bullseye gets the choice; any other superb throw scatters
                // once.
                PassResult.ACCURATE -> if (context.thrower.getSkill(SkillType.BULLSEYE) != null) GotoNode(ChooseToUseBullseye) else scatter(state, ScatterOnce)
                else -> scatter(state, ScatterThrice)
            })
        }
    }

    /** The thrown player scatters at [node], or may swoop first. */
    fun scatter(state: Game, node: Scatter): Command = state.throwContext().let { context ->
        if (context.thrownPlayer!!.getSkill(SkillType.SWOOP) != null) {
            // SwoopOnce or SwoopThrice is picked to match node, so a declined swoop still scatters
            // the same number of times; node is compared by identity, since Scatter does not
            // override equals.
            compositeCommandOf(AddContext(SwoopContext(context.thrownPlayer!!, context.target!!)), GotoNode(if (node == ScatterOnce) SwoopOnce else SwoopThrice))
        } else GotoNode(node)
    }

    object ChooseToUseBullseye : SkillDecision(SkillType.BULLSEYE) {
        override fun player(state: Game): Player = state.throwContext().thrower
        /**
         * Using Bullseye skips scattering, and Land takes the target exactly as chosen.
         */
        override fun use(state: Game, rules: Rules): Command = GotoNode(Land)
        override fun decline(state: Game, rules: Rules): Command = scatter(state, ScatterOnce)
    }

    /** [dice] D8 (a D8Result, or DiceRollResults of [dice] D8) move the thrown player's square one each. */
    class Scatter(private val dice: Int) : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.throwContext().thrower.team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            // Either a single D8Result or a DiceRollResults is accepted, but the count must equal
            // dice, so ScatterThrice rejects a lone D8.
            val rolls = if (action is D8Result) listOf(action) else (action as? DiceRollResults)?.rolls
            if (rolls == null || rolls.size != dice || rolls.any { it !is D8Result }) throw InvalidGameStateException("Expected $dice D8: $action")
            val context = state.throwContext()
            // Each D8 moves on from the square the previous die reached, starting at the current
            // target.
            val square = rolls.fold(context.target!!) { square, d8 -> square.move(Bounce.direction(d8 as D8Result)) }
            // Land reads the new target and may send the player back to ScatterOnce.
            return compositeCommandOf(UpdateContext(context.copy(target = square)), GotoNode(Land))
        }
    }

    val ScatterOnce = Scatter(1)
    val ScatterThrice = Scatter(3)

    /** The SwoopStep; without Swoop the thrown player scatters at [scatter]. */
    class Swoop(private val scatter: () -> Scatter) : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = SwoopStep
        override fun onExitNode(state: Game, rules: Rules): Command {
            val swoop = state.getContext<SwoopContext>()
            // The SwoopContext is removed on both paths, so a later throw can add a fresh one. A
            // null landing means SwoopStep was declined, and the normal scatter follows; a landing
            // square goes straight to Land, which still checks it for the crowd or another player.
            return compositeCommandOf(
                RemoveContextUsingType(SwoopContext::class),
                if (swoop.landing == null) GotoNode(scatter()) else compositeCommandOf(UpdateContext(state.throwContext().copy(target = swoop.landing)), GotoNode(Land)),
            )
        }
    }

    val SwoopOnce: Node = Swoop { ScatterOnce }
    val SwoopThrice: Node = Swoop { ScatterThrice }

    object Land : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val context = state.throwContext()
            val thrown = context.thrownPlayer!!
            val square = context.target!!
            return when {
                // Off the pitch there is no landing roll. A carried ball goes out of bounds with
                // no location, and that is a turnover, and the thrown player goes to the reserves
                // in the dogout.
                !square.isOnPitch(rules) -> compositeCommandOf(
                    SimpleReport("${thrown.name} lands in the crowd"),
                    thrown.ball?.let { compositeCommandOf(SetBallState.outOfBounds(it), SetBallLocation(it, null), SetTurnOver(TurnOver.STANDARD)) },
                    SetPlayerState(thrown, PlayerDogoutState.RESERVE, true),
                    SetPlayerLocation(thrown, Dogout),
                    ExitProcedure(),
                )
                // Another player on the square causes one more scatter through ScatterOnce
                // directly, without a new swoop offer. This repeats until the square is empty or
                // off the pitch.
                state.getPlayerAt(square).let { it != null && it != thrown } -> GotoNode(ScatterOnce)
                else -> compositeCommandOf(SetPlayerLocation(thrown, square), GotoNode(RollLanding))
            }
        }
    }

    object RollLanding : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = LandingRoll
        override fun onExitNode(state: Game, rules: Rules): Command {
            val context = state.throwContext()
            // Only a failed landing goes on; the RiskingInjuryContext is added before the
            // falling-over procedure is entered.
            return if (context.hasLanded == true) ExitProcedure()
            else compositeCommandOf(AddContext(RiskingInjuryContext(context.thrownPlayer!!)), GotoNode(FallOver))
        }
    }

    object FallOver : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = rules.flow.fallingOver
        /**
         * A bounce is needed only if falling over left a bouncing ball; otherwise the step ends
         * with no turnover from here.
         */
        override fun onExitNode(state: Game, rules: Rules): Command = if (state.bouncingBall() != null) GotoNode(BounceBall) else ExitProcedure()
    }

    /**
     * After the bounce, a turnover follows unless a player of the thrower's team holds the ball.
     */
    val BounceBall: Node = BounceLooseBallNode { state -> compositeCommandOf(turnOverUnlessHeldBy(state, state.throwContext().thrower.team), ExitProcedure()) }
}

/**
 * A thrown player with Swoop (SwoopContext) about to scatter may swoop instead: its coach picks a
 * square next to the target (PitchSquareSelected), and it moves a D3 of squares that way.
 */
object SwoopStep : Procedure() {
    override val initialNode: Node = ChooseToUseSwoop

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    object ChooseToUseSwoop : SkillDecision(SkillType.SWOOP) {
        override fun player(state: Game): Player = state.getContext<SwoopContext>().player
        override fun use(state: Game, rules: Rules): Command = GotoNode(ChooseDirection)
        /**
         * Declining exits without setting landing, which the Swoop node in ThrowPlayerStep reads
         * as no swoop.
         */
        override fun decline(state: Game, rules: Rules): Command = ExitProcedure()
    }

    object ChooseDirection : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<SwoopContext>().player.team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val context = state.getContext<SwoopContext>()
            val square = (action as? PitchSquareSelected)?.coordinate
            // The chosen square is only a direction: it must touch the target, and a square
            // farther away is rejected.
            if (square == null || !square.isAdjacent(context.target)) throw InvalidGameStateException("Expected a square next to ${context.target}: $action")
            return compositeCommandOf(UpdateContext(context.copy(direction = square)), GotoNode(RollDistance))
        }
    }

    object RollDistance : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<SwoopContext>().player.team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val d3 = action as? D3Result ?: throw InvalidGameStateException("Expected a D3Result: $action")
            val context = state.getContext<SwoopContext>()
            val (target, direction) = context.target to context.direction!!
            // The one-square step from target to direction is multiplied by the D3. Example:
            // target (10,7), direction (11,6) and a 2 give (12,5). The result may be off the
            // pitch, which Land handles.
            val landing = PitchCoordinate(target.x + (direction.x - target.x) * d3.value, target.y + (direction.y - target.y) * d3.value)
            return compositeCommandOf(UpdateContext(context.copy(landing = landing)), ExitProcedure())
        }
    }
}
