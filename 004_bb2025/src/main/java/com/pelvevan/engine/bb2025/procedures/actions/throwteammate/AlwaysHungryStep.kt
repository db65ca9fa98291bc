/*
 * Runs the step in which a thrown teammate may be eaten, as a small state machine that shares an
 * AlwaysHungryContext between its nodes. RollForAlwaysHungry runs the hungry roll, then reads
 * isHungry to either exit or move on. RollToEatPlayer runs the squirm-free roll, then reads
 * squirmedFree to either exit or go to EatPlayer. EatPlayer kills the thrown player and, only if
 * that player held a ball, hands off to BounceBallFromEatenPlayer. That node bounces the ball and
 * then ends the team's turn.
 */
package com.pelvevan.engine.bb2025.procedures.actions.throwteammate

import com.pelvevan.engine.bb2025.context.AlwaysHungryContext
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallLocation
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.commands.buildCompositeCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.commands.fsm.ExitProcedure
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.commands.SetCurrentBall
import com.pelvevan.engine.common.commands.SetTurnOver
import com.pelvevan.engine.common.procedures.Bounce
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.utils.InvalidGameStateException

object AlwaysHungryStep : Procedure() {
    /**
     * Every run starts with the hungry roll. Entering at a later node would skip the isHungry
     * check.
     */
    override val initialNode:Node = RollForAlwaysHungry

    /**
     * Entering and leaving the procedure issue no commands. All effects come from the nodes.
     */
    override fun onEnterProcedure(
        state: Game,
        rules: Rules
    ): Command? {
        return null
    }

    override fun onExitProcedure(
        state: Game,
        rules: Rules
    ): Command? {
        return null
    }

    override fun isValid(
        state: Game,
        rules: Rules
    ) {
        // The procedure cannot start unless the context exists, because every node reads its rolls
        // and thrown player from it.
        state.contexts.getContext(AlwaysHungryContext::class)
            ?: throw InvalidGameStateException("Missing context of type: ${AlwaysHungryContext::class.simpleName}")
    }

    object RollForAlwaysHungry: ParentNode() {
        override fun getChildProcedure(
            state: Game,
            rules: Rules
        ): Procedure {
            return AlwaysHungryRoll
        }

        override fun onExitNode(
            state: Game,
            rules: Rules
        ): Command {
            // The outcome of the child roll is read back from the context. When isHungry is false,
            // the procedure ends and the thrown player is left as is.
            val ctx = state.contexts.getContext(AlwaysHungryContext::class, 0)
                ?: throw IllegalStateException("Missing context ${AlwaysHungryContext::class.simpleName}")
            return if (ctx.isHungry) {
                GotoNode(RollToEatPlayer)
            } else {
                ExitProcedure()
            }
        }
    }

    object RollToEatPlayer: ParentNode() {
        override fun getChildProcedure(
            state: Game,
            rules: Rules
        ): Procedure {
            return AlwaysHungrySquirmFreeRoll
        }

        override fun onExitNode(
            state: Game,
            rules: Rules
        ): Command {
            val ctx = state.contexts.getContext(AlwaysHungryContext::class, 0)
                ?: throw IllegalStateException("Missing context ${AlwaysHungryContext::class.simpleName}")
            // When squirmedFree is true, the player escapes and nothing else happens. Otherwise
            // the player is eaten.
            return if (ctx.squirmedFree) {
                ExitProcedure()
            } else {
                GotoNode(EatPlayer)
            }
        }
    }

    object EatPlayer: ComputationNode() {
        override fun apply(
            state: Game,
            rules: Rules
        ): Command {
            val ctx = state.contexts.getContext(AlwaysHungryContext::class, 0)
                ?: throw IllegalStateException("Missing context ${AlwaysHungryContext::class.simpleName}")
            // The player value is read while the command is built, before any of the commands
            // below are applied.
            val player = ctx.thrownPlayer
            return buildCompositeCommand {
                // Player Immediately dies
                add(SetPlayerState(player, PlayerDogoutState.DEAD, false))
                add(SetPlayerLocation(player, Dogout))
                // Move any ball to the square and have it bounce
                if (player.hasBall()) {
                    val ball = player.ball!!
                    add(SetBallState.bouncing(ball))
                    // The ball is placed at the coordinates held in the captured player value, not
                    // at the dogout.
                    add(SetBallLocation(ball, player.coordinates))
                    // Bounce works on the current ball, so the ball must be set as current before
                    // going to the node.
                    add(SetCurrentBall(ball))
                    add(GotoNode(BounceBallFromEatenPlayer))
                } else {
                    // Without a ball there is no bounce and no turnover here.
                    add(ExitProcedure())
                }
            }
        }
    }

    // TODO Verify Bounce has correct contexts
    object BounceBallFromEatenPlayer: ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure {
            return Bounce
        }

        override fun onExitNode(state: Game, rules: Rules): Command {
            // A turnover is recorded only on this ball path. The current ball is cleared so it
            // does not stay set after the procedure exits.
            return compositeCommandOf(
                // Regardless of the outcome of the bounce, the players team end the turn
                SetTurnOver(TurnOver.STANDARD),
                SetCurrentBall(null),
                ExitProcedure()
            )
        }
    }
}
