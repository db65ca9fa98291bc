package com.pelvevan.engine.common.procedures.actions.move

import com.pelvevan.engine.actions.Cancel
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.InducementEffectSelected
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerDeselected
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.context.RemoveContextUsingType
import com.pelvevan.engine.commands.context.UpdateContext
import com.pelvevan.engine.commands.fsm.ExitProcedure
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
 * An action in which the activated player moves square by square (PitchSquareSelected, up to its
 * movement allowance, into free adjacent squares) and ends with PlayerDeselected. The action
 * counts as taken once the player has moved. Entering an opponent's tackle zone lets the opposing
 * coach play an effect triggered by it (e.g. a Discarded Banana Skin).
 */
open class PlayerMoveActionProcedure : Procedure() {
    override val initialNode: Node get() = moveNode

    protected val moveNode: ActionNode = Move(this)
    private val offerNode: ActionNode = OfferTackleZoneEffect(this)
    private val effectNode: ParentNode = PlayTackleZoneEffect(this)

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

    class Move(private val procedure: PlayerMoveActionProcedure) : ActionNode() {
        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val move = state.getContext<MoveContext>()
            val player = move.player
            return when (action) {
                is PlayerDeselected -> ExitProcedure()
                is PitchSquareSelected -> {
                    val target = action.coordinate
                    if (!player.isStanding) throw InvalidGameStateException("${player.name} is not standing")
                    if (move.squaresMoved >= player.move) throw InvalidGameStateException("${player.name} has no movement left")
                    if (!target.isOnPitch(rules) || !player.coordinates.isAdjacent(target)) {
                        throw InvalidGameStateException("Not an adjacent square on the pitch: $target")
                    }
                    if (state.getPlayerAt(target) != null) throw InvalidGameStateException("Square is occupied: $target")
                    val next = procedure.nodeAfterMove(state, rules, target)
                        ?: if (procedure.tackleZoneEffectOwner(state, rules, target, player.team) != null) procedure.offerNode else this
                    compositeCommandOf(
                        SetPlayerLocation(player, target),
                        UpdateContext(move.copy(squaresMoved = move.squaresMoved + 1)),
                        GotoNode(next),
                    )
                }
                else -> procedure.onOtherAction(action, state, rules)
                    ?: throw InvalidGameStateException("Expected a square or the end of the action: $action")
            }
        }
    }

    class OfferTackleZoneEffect(private val procedure: PlayerMoveActionProcedure) : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.inactiveTeam()

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command = when (action) {
            is Cancel -> GotoNode(procedure.moveNode)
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
                if (state.turnOver != null || !player.isStanding) ExitProcedure() else GotoNode(procedure.moveNode),
            )
        }
    }
}

/**
 * The Move action.
 */
object MoveAction : PlayerMoveActionProcedure()
