/*
 * Builds four BB2025 player actions on top of PlayerMoveActionProcedure: Blitz, Foul, Secure the
 * Ball and Throw Team-mate. Each keeps the shared move flow and steps in through its hooks.
 * onOtherAction takes a PlayerSelected, checks the target, and throws InvalidGameStateException if
 * the target is not allowed. It then adds or updates a context and jumps to a node that runs a
 * child step. Secure the Ball instead hooks nodeAfterMove. The contexts added on entry or on
 * selection are removed in onExitProcedure before the base exit runs, so they do not outlive the
 * action.
 */
package com.pelvevan.engine.bb2025.procedures.actions

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.bb2025.context.AlwaysHungryContext
import com.pelvevan.engine.common.context.ThrowTeamMateContext
import com.pelvevan.engine.bb2025.procedures.actions.block.singleblock.SingleStandardBlockStep
import com.pelvevan.engine.bb2025.procedures.actions.throwteammate.AlwaysHungryStep
import com.pelvevan.engine.bb2025.procedures.actions.throwteammate.ThrowPlayerStep
import com.pelvevan.engine.common.flow
import com.pelvevan.engine.rules.common.tables.PassRange
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallCarried
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.commands.buildCompositeCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.commands.SetTurnOver
import com.pelvevan.engine.common.context.BlockContext
import com.pelvevan.engine.common.context.BlitzActionContext
import com.pelvevan.engine.common.context.FoulContext
import com.pelvevan.engine.common.procedures.SkillDecision
import com.pelvevan.engine.common.procedures.actions.foul.FoulStep
import com.pelvevan.engine.bb2025.procedures.actions.foul.ChainsawFoulStep
import com.pelvevan.engine.common.procedures.BounceLooseBallNode
import com.pelvevan.engine.common.procedures.ResolveKnockDownsNode
import com.pelvevan.engine.common.procedures.actions.move.PlayerMoveActionProcedure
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
import com.pelvevan.engine.common.context.ActivatePlayerContext
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.context.MoveContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.isSkillAvailable
import com.pelvevan.engine.model.marks
import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.utils.InvalidGameStateException
import com.pelvevan.engine.common.procedures.actions.target.isAdjacentStandingOpponent

/**
 * The Blitz action: moving, and once during the move a block (PlayerSelected) on an adjacent
 * standing opponent, which costs one square of movement. A player with no movement left may block
 * with Sprint if its coach chooses to (ChooseToUseSprintForBlocking).
 */
open class BlitzActionProcedure : PlayerMoveActionProcedure() {
    /**
     * The nodes are built per procedure instance and receive the procedure, so they can jump back
     * to its initialNode or on to knockDowns.
     */
    private val block: ParentNode = Block(this)
    private val afterBlock: Node = AfterBlock(this)
    /**
     * Resolves any knock-downs left by the block, then continues at afterBlock, which decides
     * whether the blitz goes on.
     */
    val knockDowns: Node = ResolveKnockDownsNode { afterBlock }

    /**
     * Asked only when the attacker has used all its Move and has Sprint. Using it counts as one
     * more square and goes on to the block. Declining drops the BlockContext added by
     * onOtherAction and returns to moving, with no square spent.
     */
    val ChooseToUseSprintForBlocking: Node = object : SkillDecision(SkillType.SPRINT) {
        override fun player(state: Game): Player = state.getContext<BlitzActionContext>().attacker
        // Records usedSprint on the BlitzActionContext. With Move 6 and 6 squares moved, accepting
        // raises squaresMoved to 7.
        override fun use(state: Game, rules: Rules): Command = compositeCommandOf(
            UpdateContext(state.getContext<BlitzActionContext>().copy(usedSprint = true)),
            UpdateContext(state.getContext<MoveContext>().let { it.copy(squaresMoved = it.squaresMoved + 1) }),
            GotoNode(block),
        )
        override fun decline(state: Game, rules: Rules): Command = compositeCommandOf(RemoveContextUsingType(BlockContext::class), GotoNode(initialNode))
    }

    /**
     * BlitzActionContext must exist before any block, because the Sprint decision reads the
     * attacker from it. It is added after the base entry commands.
     */
    override fun onEnterProcedure(state: Game, rules: Rules): Command =
        compositeCommandOf(super.onEnterProcedure(state, rules), AddContext(BlitzActionContext(state.getContext<ActivatePlayerContext>().player)))

    override fun onOtherAction(action: GameAction, state: Game, rules: Rules): Command? {
        if (action !is PlayerSelected) return null
        val move = state.getContext<MoveContext>()
        val attacker = move.player
        val target = action.getPlayer(state)
        // A blitz allows one block. AfterBlock leaves the BlockContext in place when the move goes
        // on, and that is what makes this check refuse a second block.
        if (state.contexts.all.any { it is BlockContext && it.attacker == attacker && it.isBlitz }) throw InvalidGameStateException("Already blocked")
        // Sprint counts only once the Move is used up. With Move 6, a block at 5 squares moved is
        // a normal one, while at 6 squares it needs Sprint.
        val sprint = move.squaresMoved >= attacker.move && attacker.isSkillAvailable(SkillType.SPRINT)
        if ((move.squaresMoved >= attacker.move && !sprint) || !isAdjacentStandingOpponent(attacker, target)) {
            throw InvalidGameStateException("${attacker.name} cannot blitz ${target.name}")
        }
        // A normal block costs one square up front. With Sprint, the square is charged only if the
        // coach accepts in ChooseToUseSprintForBlocking.
        return compositeCommandOf(
            if (sprint) null else UpdateContext(move.copy(squaresMoved = move.squaresMoved + 1)),
            AddContext(BlockContext(attacker, target, isBlitz = true)),
            GotoNode(if (sprint) ChooseToUseSprintForBlocking else block),
        )
    }

    /**
     * BlockContext exists only if a block was chosen, so it is removed only when present.
     * BlitzActionContext was added on entry and is always removed.
     */
    override fun onExitProcedure(state: Game, rules: Rules): Command {
        val blitzed = state.contexts.getContext(BlockContext::class)
        return compositeCommandOf(
            blitzed?.let { RemoveContextUsingType(BlockContext::class) },
            RemoveContextUsingType(BlitzActionContext::class),
            super.onExitProcedure(state, rules),
        )
    }

    class Block(private val procedure: BlitzActionProcedure) : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = SingleStandardBlockStep
        override fun onExitNode(state: Game, rules: Rules): Command = GotoNode(procedure.knockDowns)
    }

    class AfterBlock(private val procedure: BlitzActionProcedure) : ComputationNode() {
        /**
         * Ends the action on a turnover or when the attacker is no longer standing. Otherwise the
         * attacker goes back to moving, and the BlockContext stays.
         */
        override fun apply(state: Game, rules: Rules): Command {
            val block = state.getContext<BlockContext>()
            return buildCompositeCommand {
                if (block.turnOver) add(SetTurnOver(TurnOver.STANDARD))
                add(if (block.turnOver || !block.attacker.isStanding) ExitProcedure() else GotoNode(procedure.initialNode))
            }
        }
    }
}

/**
 * The Foul action: moving, then fouling an adjacent prone or stunned opponent (PlayerSelected):
 * the fouler may use a chainsaw (ChainsawFoulStep), then the foul (FoulStep) rolls the victim's
 * armour and injury. The foul ends the action.
 */
open class FoulActionProcedure : PlayerMoveActionProcedure() {
    private val foul: ParentNode = object : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = FoulStep
        override fun onExitNode(state: Game, rules: Rules): Command = ExitProcedure()
    }
    /**
     * Runs first. After ChainsawFoulStep, the foul itself follows only if the fouler is still
     * standing; otherwise the action ends without it.
     */
    private val chainsaw: ParentNode = object : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = ChainsawFoulStep
        override fun onExitNode(state: Game, rules: Rules): Command =
            if (state.getContext<FoulContext>().fouler.isStanding) GotoNode(foul) else ExitProcedure()
    }

    override fun onOtherAction(action: GameAction, state: Game, rules: Rules): Command? {
        if (action !is PlayerSelected) return null
        val fouler = state.getContext<MoveContext>().player
        val victim = action.getPlayer(state)
        // A victim whose location is not a PitchCoordinate counts as not adjacent.
        val adjacent = (victim.location as? PitchCoordinate)?.isAdjacent(fouler.coordinates) == true
        if (victim.team == fouler.team || victim.isStanding || !adjacent) throw InvalidGameStateException("${fouler.name} cannot foul ${victim.name}")
        // Counts the players of helping, other than except, who mark target. Called once for the
        // fouler's assists and once for the victim's support. For example, if the fouler and two
        // team-mates mark the victim, the fouler's assists are 2.
        val assists = fun(helping: Team, target: Player, except: Player) =
            helping.players.count { it != except && it.marks(target.coordinates) }
        val foul = FoulContext(fouler, victim, assists(fouler.team, victim, fouler), assists(victim.team, fouler, victim))
        return compositeCommandOf(
            AddContext(foul),
            UpdateContext(state.getContext<MoveContext>().let { it.copy(squaresMoved = maxOf(it.squaresMoved, 1)) }),
            GotoNode(chainsaw),
        )
    }

    /**
     * FoulContext exists only once a victim was chosen, so it is removed only when present.
     */
    override fun onExitProcedure(state: Game, rules: Rules): Command {
        val foul = state.contexts.getContext(FoulContext::class)
        return compositeCommandOf(foul?.let { RemoveContextUsingType(FoulContext::class) }, super.onExitProcedure(state, rules))
    }
}

/**
 * The Secure the Ball action: moving onto the ball lying on the ground and picking it up on a D6
 * of 2+, whatever marks the player; a failure drops the ball (it bounces) and is a turnover.
 * Picking up ends the action.
 */
open class SecureTheBallActionProcedure : PlayerMoveActionProcedure() {
    private val pickUp: ActionNode = PickUp(this)
    /**
     * After a failed pick-up, the loose ball bounces and the action then ends.
     */
    val bounce: Node = BounceLooseBallNode { ExitProcedure() }

    /**
     * Checked after each move step. If the square reached holds a ball lying on the ground, the
     * pick-up roll is asked for; otherwise null is returned.
     */
    override fun nodeAfterMove(state: Game, rules: Rules, target: PitchCoordinate): Node? =
        state.getBallAt(target)?.takeIf { it.state == BallState.ON_GROUND }?.let { pickUp }

    class PickUp(private val procedure: SecureTheBallActionProcedure) : ActionNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            // Only a D6 result is accepted here.
            val d6 = action as? D6Result ?: throw InvalidGameStateException("Expected a D6Result: $action")
            val player = state.getContext<MoveContext>().player
            // The player stands on the ball's square here, because this node is reached only
            // through nodeAfterMove.
            val ball = state.getBallAt(player.coordinates)!!
            // Any roll of 2 or more keeps the ball. A 1 sets it bouncing, flags a turnover and
            // goes to bounce. No modifier, such as for opponents marking the player, is applied.
            return if (d6.value >= 2) {
                compositeCommandOf(SetBallCarried(ball, player), ExitProcedure())
            } else {
                compositeCommandOf(SetBallState.bouncing(ball), SetTurnOver(TurnOver.STANDARD), GotoNode(procedure.bounce))
            }
        }
    }
}

/**
 * The Throw Team-mate action: moving, then picking an adjacent team-mate with Right Stuff
 * (PlayerSelected). A thrower with Always Hungry may eat it first (AlwaysHungryStep); otherwise
 * the team-mate is thrown at a square on the pitch in quick or short pass range
 * (PitchSquareSelected) in the ThrowPlayerStep, which ends the action.
 */
open class ThrowTeamMateActionProcedure : PlayerMoveActionProcedure() {
    private val alwaysHungry: ParentNode = AlwaysHungry(this)
    val throwNode: ActionNode = Throw()

    /**
     * ThrowTeamMateContext starts with the thrower only. The thrown player and the target are
     * filled in by later steps.
     */
    override fun onEnterProcedure(state: Game, rules: Rules): Command =
        compositeCommandOf(super.onEnterProcedure(state, rules), AddContext(ThrowTeamMateContext(state.getContext<ActivatePlayerContext>().player)))

    override fun onExitProcedure(state: Game, rules: Rules): Command =
        compositeCommandOf(RemoveContextUsingType(ThrowTeamMateContext::class), super.onExitProcedure(state, rules))

    override fun onOtherAction(action: GameAction, state: Game, rules: Rules): Command? {
        if (action !is PlayerSelected) return null
        val context = state.getContext<ThrowTeamMateContext>()
        val thrower = context.thrower
        val thrown = action.getPlayer(state)
        val adjacent = (thrown.location as? PitchCoordinate)?.isAdjacent(thrower.coordinates) == true
        // The thrower needs Throw Team-mate available. The team-mate must be on the same team,
        // adjacent, standing and have Right Stuff.
        if (!thrower.isSkillAvailable(SkillType.THROW_TEAM_MATE) || thrown.team != thrower.team || !adjacent ||
            thrown.getSkill(SkillType.RIGHT_STUFF) == null || !thrown.isStanding) {
            throw InvalidGameStateException("${thrower.name} cannot throw ${thrown.name}")
        }
        return compositeCommandOf(
            UpdateContext(context.copy(thrownPlayer = thrown)),
            UpdateContext(state.getContext<MoveContext>().let { it.copy(squaresMoved = maxOf(it.squaresMoved, 1)) }),
            if (thrower.getSkill(SkillType.ALWAYS_HUNGRY) != null) GotoNode(alwaysHungry) else GotoNode(throwNode),
        )
    }

    class AlwaysHungry(private val procedure: ThrowTeamMateActionProcedure) : ParentNode() {
        override fun onEnterNode(state: Game, rules: Rules): Command {
            val context = state.getContext<ThrowTeamMateContext>()
            // thrownPlayer was set in onOtherAction before this node is reached, so the non-null
            // assertion holds on this path.
            return AddContext(AlwaysHungryContext(context.thrower, context.thrownPlayer!!))
        }

        override fun getChildProcedure(state: Game, rules: Rules): Procedure = AlwaysHungryStep

        override fun onExitNode(state: Game, rules: Rules): Command {
            val thrown = state.getContext<ThrowTeamMateContext>().thrownPlayer!!
            // The throw is skipped if the team-mate left the pitch during AlwaysHungryStep or the
            // hungry roll failed. The AlwaysHungryContext is removed either way.
            val eatenOrFled = thrown.location !is PitchCoordinate || state.getContext<AlwaysHungryContext>().isHungry
            return compositeCommandOf(
                RemoveContextUsingType(AlwaysHungryContext::class),
                if (eatenOrFled) ExitProcedure() else GotoNode(procedure.throwNode),
            )
        }
    }

    /**
     * Waits for the target square, checks it, and hands over to ThrowPlayerStep, after which the
     * action ends.
     */
    class Throw : ActionNode() {
        private val throwStep: ParentNode = object : ParentNode() {
            override fun getChildProcedure(state: Game, rules: Rules): Procedure = ThrowPlayerStep
            override fun onExitNode(state: Game, rules: Rules): Command = ExitProcedure()
        }

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val context = state.getContext<ThrowTeamMateContext>()
            val target = (action as? PitchSquareSelected)?.coordinate ?: throw InvalidGameStateException("Expected a square: $action")
            // Range is measured from the thrower to the target with the rules' range ruler. Only
            // quick and short pass ranges pass the check, so a square in a longer range, or one
            // off the pitch, is refused.
            val range = rules.flow.rangeRuler.getRange(target.distanceTo(context.thrower.coordinates))
            if (!target.isOnPitch(rules) || range !in listOf(PassRange.QUICK_PASS, PassRange.SHORT_PASS)) {
                throw InvalidGameStateException("Cannot throw to $target")
            }
            return compositeCommandOf(UpdateContext(context.copy(target = target)), GotoNode(throwStep))
        }
    }
}
