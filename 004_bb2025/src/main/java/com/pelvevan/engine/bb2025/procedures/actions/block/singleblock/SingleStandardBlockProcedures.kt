/*
 * Runs one standard block as six procedures, each a small node machine that ends with
 * ExitProcedure: modifiers (assists, Dauntless), rolling the dice, offering a reroll, rerolling,
 * choosing a die and applying it. They share state only through the BlockContext, which each step
 * replaces with an UpdateContext copy, and through state.rerollContext. Each step reads what an
 * earlier one wrote: the reroll choice needs ctx.roll from RollDice, RerollDice needs the chosen
 * source, and ApplyResult needs ctx.result. They must therefore run in that order. ApplyResult
 * adds and removes its own PushContext, reads and removes the StumbleContext left by the Stumble
 * child, and adds a RiskingInjuryContext for each player knocked down.
 */
package com.pelvevan.engine.bb2025.procedures.actions.block.singleblock

import com.pelvevan.engine.bb2025.skills.SafePairOfHandsStep
import com.pelvevan.engine.actions.BlockResult
import com.pelvevan.engine.actions.DBlockResult
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.DicePoolResultsSelected
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.NoRerollSelected
import com.pelvevan.engine.actions.RerollSourceSelected
import com.pelvevan.engine.bb2025.context.DauntlessRollContext
import com.pelvevan.engine.bb2025.procedures.actions.block.BothDown2025
import com.pelvevan.engine.bb2025.procedures.actions.block.DauntlessRoll
import com.pelvevan.engine.bb2025.procedures.actions.block.Stumble2025
import com.pelvevan.engine.bb2025.procedures.actions.block.push.CreatePushChainStep
import com.pelvevan.engine.bb2025.procedures.actions.block.push.FollowUpStep
import com.pelvevan.engine.bb2025.procedures.actions.block.push.UseStripBallStep
import com.pelvevan.engine.model.context.PushContext
import com.pelvevan.engine.model.context.StumbleContext
import com.pelvevan.engine.commands.AddPlayerStatModifier
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.SetBallLocation
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.commands.buildCompositeCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.AbstractRules
import com.pelvevan.engine.common.context.BlockContext
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.procedures.dicerolls.WithPlayerRerollProcedure
import com.pelvevan.engine.common.procedures.BounceLooseBallNode
import com.pelvevan.engine.common.procedures.bouncingBall
import com.pelvevan.engine.common.procedures.knockDownCommands
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Direction
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.isSkillAvailable
import com.pelvevan.engine.model.marks
import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.procedures.DBlockDieRoll
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.utils.InvalidGameStateException
import kotlin.math.abs

/**
 * Assists for a block: a standing team-mate with tackle zones next to the opponent assists unless
 * another opponent marks it (Guard ignores that). Then Dauntless, if the attacker is weaker.
 */
object SingleStandardBlockDetermineModifiers : Procedure() {
    /**
     * Ends at DetermineAssists unless the attacker qualifies for Dauntless, in which case it goes
     * on to RollForDauntless.
     */
    override val initialNode: Node = DetermineAssists

    /**
     * Neither hook does any work; everything happens in the nodes.
     */
    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    /**
     * Counts the players of [helping] that mark [target], leaving out [opponentOfHelpers], which
     * the callers pass as the blocking player of that same team. A helper counts if it has Guard
     * or if no player of the other team marks it, with [target] itself ignored as a marker.
     * Example: two attackers mark the defender, and one of them is marked by a second defender and
     * has no Guard, so the count is 1.
     */
    fun countAssists(state: Game, helping: Team, target: Player, opponentOfHelpers: Player): Int =
        helping.players.count { helper ->
            helper != opponentOfHelpers && helper.marks(target.coordinates) &&
                (helper.isSkillAvailable(SkillType.GUARD) || state.otherTeam(helping).players.none { marker ->
                    marker != target && marker.marks(helper.coordinates)
                })
        }

    /**
     * Stores both assist counts and then decides whether Dauntless is rolled.
     */
    object DetermineAssists : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val ctx = state.getContext<BlockContext>()
            // Defensive assists swap the roles: the defender's team helps against the attacker,
            // and the defender is left out of its own count.
            val updated = ctx.copy(
                offensiveAssists = countAssists(state, ctx.attacker.team, ctx.defender, ctx.attacker),
                defensiveAssists = countAssists(state, ctx.defender.team, ctx.attacker, ctx.defender),
            )
            // Applies only when the attacker is strictly weaker: strength 3 against 4 rolls, but 4
            // against 4 does not.
            val dauntless = ctx.attacker.isSkillAvailable(SkillType.DAUNTLESS) && ctx.attacker.strength < ctx.defender.strength
            // The context update comes first, so the assists are stored on both branches.
            return compositeCommandOf(UpdateContext(updated), if (dauntless) GotoNode(RollForDauntless) else ExitProcedure())
        }
    }

    /**
     * Wraps the DauntlessRoll child: entering adds its context, and leaving applies the outcome.
     */
    object RollForDauntless : ParentNode() {
        override fun onEnterNode(state: Game, rules: Rules): Command {
            val ctx = state.getContext<BlockContext>()
            // The child procedure reads the attacker and defender from this context.
            return AddContext(DauntlessRollContext(ctx.attacker, ctx.defender))
        }

        override fun getChildProcedure(state: Game, rules: Rules): Procedure = DauntlessRoll

        /**
         * When the roll left modifier null, the let yields null and no stat modifier is added. The
         * context this node added is removed in either case, so it does not outlive the roll.
         */
        override fun onExitNode(state: Game, rules: Rules): Command {
            val dauntless = state.getContext<DauntlessRollContext>()
            return compositeCommandOf(
                dauntless.modifier?.let { AddPlayerStatModifier(dauntless.attacker, it) },
                RemoveContextUsingType(DauntlessRollContext::class),
                ExitProcedure(),
            )
        }
    }
}

/**
 * Rolling the block dice: a DiceRollResults with one DBlockResult per block die.
 */
object SingleStandardBlockRollDice : Procedure() {
    /**
     * A single action node; there is no computation before the dice arrive.
     */
    override val initialNode: Node = RollDice

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    /**
     * Checks that the action is a DiceRollResults with exactly [count] results, all of them
     * DBlockResult, and throws InvalidGameStateException otherwise. The cast on return cannot fail
     * once this check has passed. The reroll step also calls it.
     */
    fun readDice(action: GameAction, count: Int): List<DBlockResult> {
        val dice = (action as? DiceRollResults)?.rolls ?: throw InvalidGameStateException("Expected block dice: $action")
        if (dice.size != count || dice.any { it !is DBlockResult }) {
            throw InvalidGameStateException("Expected $count block dice: $dice")
        }
        return dice.map { it as DBlockResult }
    }

    /**
     * The attacker's team supplies the dice, even when the defender later picks the result.
     */
    object RollDice : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<BlockContext>().attacker.team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val ctx = state.getContext<BlockContext>()
            // abs drops the sign of the dice count, so a value of -2 still expects two dice.
            val roll = readDice(action, abs(ctx.calculateNoOfBlockDice())).map { DBlockDieRoll.create(it) }
            // The same roll goes into the block context and into the reroll context as
            // originalRoll.
            return compositeCommandOf(
                UpdateContext(ctx.copy(roll = roll)),
                UpdateContext(state.rerollContext.copy(originalRoll = roll)),
                ExitProcedure(),
            )
        }
    }
}

/**
 * Offers the attacker's reroll sources for the block dice (NoRerollSelected or
 * RerollSourceSelected); sets rerollAllowed in the reroll context.
 */
object SingleStandardBlockChooseReroll : Procedure() {
    /**
     * Starts by checking whether any source exists, so the attacker is only asked when there is a
     * real choice.
     */
    override val initialNode: Node = CheckSources

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    /**
     * Returns an empty list when the rules forbid a reroll of this roll; otherwise it returns the
     * attacker's sources for a BLOCK roll. ChooseSource recomputes it to check the submitted
     * choice.
     */
    fun sources(state: Game, rules: Rules) = state.getContext<BlockContext>().let { ctx ->
        if (rules.isRerollAllowed(ctx.roll)) rules.getAvailableRerollSources(state, ctx.attacker, DiceRollType.BLOCK) else emptyList()
    }

    object CheckSources : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command =
            if (sources(state, rules).isEmpty()) {
                compositeCommandOf(UpdateContext(state.rerollContext.copy(rerollAllowed = false)), ExitProcedure())
            } else {
                GotoNode(ChooseSource)
            }
    }

    /**
     * Accepts only NoRerollSelected or RerollSourceSelected; any other action throws.
     */
    object ChooseSource : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<BlockContext>().attacker.team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command = when (action) {
            is NoRerollSelected -> compositeCommandOf(UpdateContext(state.rerollContext.copy(rerollAllowed = false)), ExitProcedure())
            is RerollSourceSelected -> {
                // The submitted id must match a source that is available now; otherwise the action
                // is rejected.
                val source = sources(state, rules).firstOrNull { it.rerollSourceId == action.source }
                    ?: throw InvalidGameStateException("Reroll source not available: ${action.source.id}")
                // Spends the source first and records it as allowed. The team-reroll follow-up
                // node runs only when the rules report a team reroll procedure for that source;
                // otherwise the procedure exits.
                compositeCommandOf(
                    source.useRerollCommand(state),
                    UpdateContext(state.rerollContext.copy(source = source, rerollAllowed = true)),
                    if (WithPlayerRerollProcedure.teamRerollProcedure(state, rules, source) != null) GotoNode(TeamRerollFollowUp) else ExitProcedure(),
                )
            }
            else -> throw InvalidGameStateException("Expected a reroll choice: $action")
        }
    }
}

/** The rules' follow-up of a team reroll used on block dice. */
private val TeamRerollFollowUp: Node = WithPlayerRerollProcedure.TeamRerollFollowUp { ExitProcedure() }

/**
 * Rerolling all block dice with the chosen source.
 */
object SingleStandardBlockRerollDice : Procedure() {
    /**
     * Runs after a source has been chosen; it relies on reroll.source being set.
     */
    override val initialNode: Node = RerollDice

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    object RerollDice : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<BlockContext>().attacker.team

        /**
         * Every die is rerolled. Die i takes the new result at index i, so a three-die roll needs
         * exactly three new results.
         */
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val ctx = state.getContext<BlockContext>()
            val reroll = state.rerollContext
            val dice = SingleStandardBlockRollDice.readDice(action, ctx.roll.size)
            val roll = ctx.roll.mapIndexed { i, die -> die.copyReroll(reroll.source, dice[i]) }
            // The new roll replaces ctx.roll and is also stored as rerollDice, and rerollAllowed
            // is cleared.
            return compositeCommandOf(
                UpdateContext(ctx.copy(roll = roll)),
                UpdateContext(reroll.copy(rerollDice = roll, rerollAllowed = false)),
                ExitProcedure(),
            )
        }
    }
}

/**
 * Choosing the block die: automatic with one die; otherwise the attacker (or, with dice against,
 * the defender) picks one of the rolled dice with DicePoolResultsSelected.
 */
object SingleStandardBlockChooseResult : Procedure() {
    /**
     * Checks first whether there is only one die, so that no choice is asked for it.
     */
    override val initialNode: Node = CheckSingleDie

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    object CheckSingleDie : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val ctx = state.getContext<BlockContext>()
            // With one die, its face becomes the result directly and no action is requested.
            return if (ctx.roll.size == 1) {
                compositeCommandOf(UpdateContext(ctx.copy(result = ctx.roll.single().result.blockResult)), ExitProcedure())
            } else {
                GotoNode(SelectResult)
            }
        }
    }

    /**
     * The player who picks is ctx.chooser, which per the KDoc is the defender when dice are
     * against the attacker.
     */
    object SelectResult : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<BlockContext>().chooser.team

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val ctx = state.getContext<BlockContext>()
            // Requires exactly one selected pool holding exactly one die whose result is a
            // DBlockResult; anything else throws.
            val chosen = (action as? DicePoolResultsSelected)?.results?.singleOrNull()?.dice?.singleOrNull()?.result as? DBlockResult
                ?: throw InvalidGameStateException("Expected one chosen block die: $action")
            // Matching is by face, not by die position. With a roll of POW and PUSH_BACK, choosing
            // BOTH_DOWN throws, while either of the two rolled faces is accepted.
            if (ctx.roll.none { it.result.blockResult == chosen.blockResult }) {
                throw InvalidGameStateException("${chosen.blockResult} was not rolled: ${ctx.roll.map { it.result.blockResult }}")
            }
            return compositeCommandOf(UpdateContext(ctx.copy(result = chosen.blockResult)), ExitProcedure())
        }
    }
}

/**
 * Applying the chosen block die: Player Down knocks the attacker down; Both Down is [BothDown2025];
 * Push Back pushes the defender; Stumble pushes and knocks it down unless it dodges
 * ([Stumble2025]); Pow pushes and knocks it down. A push runs [CreatePushChainStep],
 * [UseStripBallStep] and [FollowUpStep]. A knocked down attacker is a turnover. A ball dropped
 * bounces, unless its carrier places it with Safe Pair of Hands.
 */
object SingleStandardBlockApplyResult : Procedure() {
    /**
     * Starts from the chosen result. Every path ends at CheckBounce, so a dropped ball is handled
     * once, after the block.
     */
    override val initialNode: Node = ApplyResult

    override fun onEnterProcedure(state: Game, rules: Rules): Command? = null
    override fun onExitProcedure(state: Game, rules: Rules): Command? = null

    /**
     * The square the defender is pushed to: straight away from the attacker, else the free one of
     * the two beside it; `null` off the pitch (into the crowd). The defender stays put when every
     * square is taken.
     */
    fun pushSquare(state: Game, rules: Rules, attacker: Player, defender: Player): PitchCoordinate? {
        // Pushing is directional: the push goes straight on from the attacker's square through the
        // defender's square.
        val from = defender.coordinates
        val straight = Direction.from(attacker.coordinates, from)
        // COMPASS holds eight directions, and this index is where the straight push lies among
        // them.
        val index = AbstractRules.COMPASS.indexOf(straight)
        // Builds the candidate squares in the order straight, then one step each way round the
        // compass. The +8 before the modulo wraps the index, so index 0 with -1 gives 7.
        val candidates = listOf(0, -1, 1).map { AbstractRules.COMPASS[(index + it + 8) % 8] }.map { from.move(it) }
        // When all three candidates are off the pitch, the result is null.
        if (candidates.all { !it.isOnPitch(rules) }) return null
        // The first free square on the pitch wins, in candidate order. Otherwise any off-pitch
        // candidate gives null, and only three on-pitch occupied squares leave the defender at
        // [from]. Example: straight occupied, left off the pitch and right occupied gives null.
        return candidates.firstOrNull { it.isOnPitch(rules) && state.getPlayerAt(it) == null }
            ?: if (candidates.any { !it.isOnPitch(rules) }) null else from
    }

    /** Knocks [player] down; its armour is rolled once the block is over (RiskingInjuryContext). */
    fun goDown(player: Player, by: Player): Command = compositeCommandOf(knockDownCommands(player), AddContext(RiskingInjuryContext(player, by)))

    /**
     * The PushContext starts from the defender's current square. The knockDown flag is kept until
     * FollowUp reads it after the whole push chain.
     */
    private fun push(ctx: BlockContext, knockDown: Boolean): Command =
        compositeCommandOf(AddContext(PushContext(ctx.attacker, ctx.defender, ctx.defender.coordinates, knockDown = knockDown)), GotoNode(Push))

    /**
     * Sends each of the five results to its branch.
     */
    object ApplyResult : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val ctx = state.getContext<BlockContext>()
            // A missing result means the choosing step has not run, so it throws.
            return when (ctx.result ?: throw InvalidGameStateException("No block result chosen")) {
                // The attacker goes down with the defender as the one who knocked it down, and the
                // turnover is flagged. There is no push, so the branch goes straight to
                // CheckBounce.
                BlockResult.PLAYER_DOWN -> compositeCommandOf(goDown(ctx.attacker, ctx.defender), UpdateContext(ctx.copy(turnOver = true)), GotoNode(CheckBounce))
                BlockResult.BOTH_DOWN -> GotoNode(BothDown)
                // Push Back pushes without a knockdown, while Pow (below) sets knockDown.
                BlockResult.PUSH_BACK -> push(ctx, false)
                // Stumble first runs its child to learn whether the defender dodges.
                BlockResult.STUMBLE -> GotoNode(Stumble)
                BlockResult.POW -> push(ctx, true)
            }
        }
    }

    /**
     * After Both Down the block goes straight to CheckBounce; this node sets no turnover itself.
     */
    object BothDown : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = BothDown2025
        override fun onExitNode(state: Game, rules: Rules): Command = GotoNode(CheckBounce)
    }

    /**
     * The StumbleContext is read, then removed, before the push begins.
     */
    object Stumble : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = Stumble2025
        override fun onExitNode(state: Game, rules: Rules): Command {
            val dodges = state.getContext<StumbleContext>().defenderDodges
            // A defender that dodges is pushed without being knocked down; otherwise the stumble
            // works like Pow.
            return compositeCommandOf(RemoveContextUsingType(StumbleContext::class), push(state.getContext(), !dodges))
        }
    }

    /**
     * Runs the push chain, then strip ball, then follow-up, in that order.
     */
    object Push : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = CreatePushChainStep
        override fun onExitNode(state: Game, rules: Rules): Command = GotoNode(StripBall)
    }

    object StripBall : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = UseStripBallStep
        override fun onExitNode(state: Game, rules: Rules): Command = GotoNode(FollowUp)
    }

    /**
     * After the follow-up, this node applies the deferred knockdown.
     */
    object FollowUp : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = FollowUpStep
        override fun onExitNode(state: Game, rules: Rules): Command {
            // The pushee is knocked down only if knockDown was set and it is still on a pitch
            // square, so a player pushed into the crowd is not knocked down here. The knockdown is
            // credited to firstPusher. Every push clears turnOver, and the PushContext is removed
            // once it has been read.
            val push = state.getContext<PushContext>()
            return compositeCommandOf(
                if (push.knockDown && push.pushee().location is PitchCoordinate) goDown(push.pushee(), push.firstPusher) else null,
                RemoveContextUsingType(PushContext::class),
                UpdateContext(state.getContext<BlockContext>().copy(turnOver = false)),
                GotoNode(CheckBounce),
            )
        }
    }

    /**
     * Safe Pair of Hands gets the first chance at any bouncing ball.
     */
    object CheckBounce : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command =
            if (state.bouncingBall() != null) GotoNode(SafePairOfHands) else ExitProcedure()
    }

    object SafePairOfHands : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = SafePairOfHandsStep
        /**
         * The bounce runs only if the ball is still bouncing after the skill step, because the
         * step may have placed it.
         */
        override fun onExitNode(state: Game, rules: Rules): Command = if (state.bouncingBall() != null) GotoNode(BounceBall) else ExitProcedure()
    }

    /**
     * Bounces the loose ball and then exits the procedure.
     */
    val BounceBall: Node = BounceLooseBallNode { ExitProcedure() }
}
