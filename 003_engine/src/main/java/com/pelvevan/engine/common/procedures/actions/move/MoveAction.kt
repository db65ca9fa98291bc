package com.pelvevan.engine.common.procedures.actions.move

import com.pelvevan.engine.common.procedures.SkillDecision
import com.pelvevan.engine.rules.common.skills.SkillType
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.SetBallLocation
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.actions.Cancel
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.InducementEffectSelected
import com.pelvevan.engine.actions.MoveType
import com.pelvevan.engine.actions.MoveTypeSelected
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerDeselected
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.context.RemoveContextUsingReference
import com.pelvevan.engine.common.commands.SetTurnOver
import com.pelvevan.engine.common.context.PickUpContext
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.flow
import com.pelvevan.engine.common.isInScoringEndZone
import com.pelvevan.engine.common.procedures.BounceLooseBallNode
import com.pelvevan.engine.common.procedures.PickUp
import com.pelvevan.engine.common.procedures.bouncingBall
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.model.BallState
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.context.DodgeRollContext
import com.pelvevan.engine.model.context.JumpRollContext
import com.pelvevan.engine.model.context.RushRollContext
import com.pelvevan.engine.model.context.StepRollContext
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.context.ActivatePlayerContext
import com.pelvevan.engine.common.context.UseInducementContext
import com.pelvevan.engine.common.procedures.getPlayableEffects
import com.pelvevan.engine.common.procedures.getResetPlayerTemporaryModifiersCommands
import com.pelvevan.engine.common.procedures.startInducementEffect
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.marks
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.context.MoveContext
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.inducements.Timing
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.Duration
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * An action in which the activated player moves square by square (PitchSquareSelected, into free
 * adjacent squares, up to its movement allowance and two squares beyond it) and ends with
 * PlayerDeselected. The action counts as taken once the player has moved. A square beyond the
 * movement allowance takes the rules' rush roll, and leaving a square that opponents mark their
 * dodge roll; a player failing either falls over (a turnover). Stepping onto the ball lying on
 * the ground picks it up (PickUp); a ball carrier reaching the end zone it scores in ends the
 * action. Entering an opponent's tackle zone lets the opposing coach play an effect triggered by
 * it (e.g. a Discarded Banana Skin). A ball carrier with Fumblerooski may leave the ball in each
 * square it leaves (StandardMoveStep). After MoveTypeSelected JUMP or LEAP the next square is
 * jumped to over an adjacent one, in the rules' jump step (two squares of movement, its own roll
 * in place of a dodge).
 */
open class PlayerMoveActionProcedure : Procedure() {
    override val initialNode: Node get() = moveNode

    protected val moveNode: ActionNode = Move(this)
    private val offerNode: ActionNode = OfferTackleZoneEffect(this)
    private val effectNode: ParentNode = PlayTackleZoneEffect(this)
    private val afterStep: Node = AfterStep(this)
    private val dodgeNode: Node = StepRoll({ it.flow.dodgeRoll }, { afterStep }, { fallNode }) { state, move ->
        move.from?.takeIf { from -> state.otherTeam(move.player.team).players.any { it.marks(from) } }
            ?.let { DodgeRollContext(move.player, it, move.player.coordinates) }
    }
    internal val rushNode: Node = StepRoll({ it.flow.rushRoll }, { dodgeNode }, { fallNode }) { _, move ->
        RushRollContext(move.player).takeIf { move.squaresMoved > move.player.move }
    }
    private val jumpNode: Node = Jump(this)
    private val fallNode: Node = FallOver(this)
    private val pickUpNode: Node = PickUpBall(this)

    /** Bounces a ball the player dropped, then ends the action. */
    val bounceNode: Node = BounceLooseBallNode { ExitProcedure() }

    override fun onEnterProcedure(state: Game, rules: Rules): Command {
        val activate = state.getContext<ActivatePlayerContext>()
        return AddContext(MoveContext(activate.player))
    }

    override fun onExitProcedure(state: Game, rules: Rules): Command {
        val activate = state.getContext<ActivatePlayerContext>()
        val move = state.getContext<MoveContext>()
        return compositeCommandOf(
            UpdateContext(activate.copyWithMarkedAction(move.squaresMoved > 0)),
            RemoveContextUsingType(MoveContext::class),
            *getResetPlayerTemporaryModifiersCommands(state, rules, activate.player, Duration.END_OF_ACTION),
        )
    }

    /**
     * Commands for an action the Move node does not take itself (e.g. a blitz target), or `null`
     * to refuse it.
     */
    protected open fun onOtherAction(action: GameAction, state: Game, rules: Rules): Command? = null

    /**
     * The node to go to after the player entered [target], or `null` to go on moving.
     */
    protected open fun nodeAfterMove(state: Game, rules: Rules, target: PitchCoordinate): Node? = null

    /** The team that may play a tackle zone effect against the moving player, if any. */
    private fun tackleZoneEffectOwner(state: Game, rules: Rules, target: PitchCoordinate, mover: Team): Team? {
        val opponents = state.otherTeam(mover)
        val marked = opponents.players.any { it.marks(target) }
        return opponents.takeIf { marked && getPlayableEffects(state, rules, it, Timing.ENTER_TACKLEZONE).isNotEmpty() }
    }

    /** Once no tackle zone effect is due: a ball to pick up, the end of the action for a scoring ball carrier, or the next step. */
    private fun afterTackleZoneEffect(state: Game, rules: Rules): Command {
        val player = state.getContext<MoveContext>().player
        val ball = state.getBallAt(player.coordinates)
        return when {
            ball != null && ball.state == BallState.ON_GROUND -> GotoNode(pickUpNode)
            player.hasBall() && player.isInScoringEndZone(rules) -> ExitProcedure()
            else -> GotoNode(moveNode)
        }
    }

    class Move(private val procedure: PlayerMoveActionProcedure) : ActionNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val move = state.getContext<MoveContext>()
            val player = move.player
            return when (action) {
                is PlayerDeselected -> ExitProcedure()
                is MoveTypeSelected -> {
                    if (action.moveType == MoveType.STAND_UP) throw InvalidGameStateException("Not a move type for a step: ${action.moveType}")
                    compositeCommandOf(UpdateContext(move.copy(moveType = action.moveType)), GotoNode(procedure.moveNode))
                }
                is PitchSquareSelected -> {
                    val target = action.coordinate
                    val jump = move.moveType != MoveType.STANDARD
                    if (!player.isStanding) throw InvalidGameStateException("${player.name} is not standing")
                    if (move.squaresMoved + (if (jump) 2 else 1) > player.move + MAX_RUSHES) throw InvalidGameStateException("${player.name} has no movement left")
                    if (jump && target.isOnPitch(rules) && state.getPlayerAt(target) == null) return compositeCommandOf(
                        AddContext(JumpRollContext(player, move.moveType, player.coordinates, target)),
                        UpdateContext(move.copy(moveType = MoveType.STANDARD)),
                        GotoNode(procedure.jumpNode),
                    )
                    if (jump || !target.isOnPitch(rules) || !player.coordinates.isAdjacent(target)) {
                        throw InvalidGameStateException("Not an adjacent square on the pitch: $target")
                    }
                    if (state.getPlayerAt(target) != null) throw InvalidGameStateException("Square is occupied: $target")
                    compositeCommandOf(
                        SetPlayerLocation(player, target),
                        UpdateContext(move.copy(squaresMoved = move.squaresMoved + 1, from = player.coordinates)),
                        GotoNode(if (player.hasBall() && player.getSkill(SkillType.FUMBLEROOSKI) != null) StandardMoveStep.ChooseToUseFumblerooski else procedure.rushNode),
                    )
                }
                else -> procedure.onOtherAction(action, state, rules)
                    ?: throw InvalidGameStateException("Expected a square or the end of the action: $action")
            }
        }
    }

    /**
     * After a step and its rolls: the action's own next node, an effect the opponents may play, a
     * ball to pick up, the end of the action for a scoring ball carrier, or the next step.
     */
    class AfterStep(private val procedure: PlayerMoveActionProcedure) : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val player = state.getContext<MoveContext>().player
            val target = player.coordinates
            return when {
                procedure.nodeAfterMove(state, rules, target) != null -> GotoNode(procedure.nodeAfterMove(state, rules, target)!!)
                procedure.tackleZoneEffectOwner(state, rules, target, player.team) != null -> GotoNode(procedure.offerNode)
                else -> procedure.afterTackleZoneEffect(state, rules)
            }
        }
    }

    /**
     * Runs [roll] for the step when [context] gives it one, then goes to [next], or to [fall]
     * when the roll failed.
     */
    class StepRoll(
        private val roll: (Rules) -> Procedure,
        private val next: () -> Node,
        private val fall: () -> Node,
        private val context: (Game, MoveContext) -> StepRollContext?,
    ) : ParentNode() {
        override fun skipNodeFor(state: Game, rules: Rules): Node? = next().takeIf { context(state, state.getContext<MoveContext>()) == null }

        override fun onEnterNode(state: Game, rules: Rules): Command = AddContext(context(state, state.getContext<MoveContext>())!!)

        override fun getChildProcedure(state: Game, rules: Rules): Procedure = roll(rules)

        override fun onExitNode(state: Game, rules: Rules): Command = afterStepRoll(state, next(), fall())
    }

    /** The jump (JumpRollContext) in the rules' jump step; the player then moves on as after a step, or falls. */
    class Jump(private val procedure: PlayerMoveActionProcedure) : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = rules.flow.jumpStep(state.getContext<JumpRollContext>())
        override fun onExitNode(state: Game, rules: Rules): Command = afterStepRoll(state, procedure.afterStep, procedure.fallNode)
    }

    /** The player falls over (the rules' falling over), then a dropped ball bounces. */
    class FallOver(private val procedure: PlayerMoveActionProcedure) : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = rules.flow.fallingOver
        override fun onExitNode(state: Game, rules: Rules): Command =
            if (state.bouncingBall() != null) GotoNode(procedure.bounceNode) else ExitProcedure()
    }

    /** Picking up the ball; a failure bounces it and ends the action (a turnover). */
    class PickUpBall(private val procedure: PlayerMoveActionProcedure) : ParentNode() {
        override fun onEnterNode(state: Game, rules: Rules): Command = AddContext(PickUpContext(state.getContext<MoveContext>().player))
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = PickUp

        override fun onExitNode(state: Game, rules: Rules): Command {
            val context = state.getContext<PickUpContext>()
            val next = when {
                context.isSuccess != true -> GotoNode(procedure.bounceNode)
                context.player.isInScoringEndZone(rules) -> ExitProcedure()
                else -> GotoNode(procedure.moveNode)
            }
            return compositeCommandOf(RemoveContextUsingType(PickUpContext::class), next)
        }
    }

    class OfferTackleZoneEffect(private val procedure: PlayerMoveActionProcedure) : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.inactiveTeam()

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command = when (action) {
            is Cancel -> procedure.afterTackleZoneEffect(state, rules)
            is InducementEffectSelected -> compositeCommandOf(
                startInducementEffect(state, rules, action, state.inactiveTeam(), Timing.ENTER_TACKLEZONE, state.getContext<MoveContext>().player),
                GotoNode(procedure.effectNode),
            )
            else -> throw InvalidGameStateException("Expected an inducement effect or Cancel: $action")
        }
    }

    class PlayTackleZoneEffect(private val procedure: PlayerMoveActionProcedure) : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = state.getContext<UseInducementContext>().effect.procedure

        override fun onExitNode(state: Game, rules: Rules): Command {
            val player = state.getContext<MoveContext>().player
            return compositeCommandOf(
                RemoveContextUsingType(UseInducementContext::class),
                if (state.turnOver != null || !player.isStanding) ExitProcedure() else procedure.afterTackleZoneEffect(state, rules),
            )
        }
    }
}

/** The newest step roll is removed; [next] follows its success, a fall (a turnover) its failure. */
private fun afterStepRoll(state: Game, next: Node, fall: Node): Command {
    val result = state.contexts.getContext(StepRollContext::class) as StepRollContext
    return compositeCommandOf(
        RemoveContextUsingReference(result),
        if (result.isSuccess == true) GotoNode(next) else compositeCommandOf(
            AddContext(RiskingInjuryContext(result.player)),
            SetTurnOver(TurnOver.STANDARD),
            GotoNode(fall),
        ),
    )
}

/** Squares a player may move beyond its movement allowance, each with a rush roll. */
const val MAX_RUSHES = 2

/**
 * The Move action.
 */
object MoveAction : PlayerMoveActionProcedure()

/**
 * A standard step of a move: a ball carrier with Fumblerooski may leave the ball lying in the
 * square it left, then the step goes on with its rolls.
 */
object StandardMoveStep {
    val ChooseToUseFumblerooski: Node = FumblerooskiDecision { state -> (state.stack.currentProcedure as PlayerMoveActionProcedure).rushNode }
}

/**
 * Whether the MoveContext's ball carrier uses Fumblerooski: the ball is left lying in the square
 * its last step left; either way the move goes on at [next].
 */
class FumblerooskiDecision(private val next: (Game) -> Node) : SkillDecision(SkillType.FUMBLEROOSKI) {
    override fun player(state: Game): Player = state.getContext<MoveContext>().player
    override fun use(state: Game, rules: Rules): Command {
        val move = state.getContext<MoveContext>()
        val ball = move.player.ball!!
        return compositeCommandOf(SetBallState.onGround(ball), SetBallLocation(ball, move.from), GotoNode(next(state)))
    }
    override fun decline(state: Game, rules: Rules): Command = GotoNode(next(state))
}
