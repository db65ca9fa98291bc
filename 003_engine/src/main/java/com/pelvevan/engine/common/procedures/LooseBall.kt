package com.pelvevan.engine.common.procedures

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.commands.buildCompositeCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.common.commands.SetCurrentBall
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.procedures.injury.KnockedDown
import com.pelvevan.engine.common.procedures.injury.KnockedDownContext
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Ball
import com.pelvevan.engine.model.BallState
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.rules.Rules

/**
 * Commands that place a player prone (or stunned), without tackle zones; a ball the player carries
 * starts bouncing from the player's square.
 */
fun placeProneCommands(player: Player, state: PlayerPitchState = PlayerPitchState.PRONE): Command = buildCompositeCommand {
    add(SetPlayerState(player, state, false))
    player.ball?.let { add(SetBallState.bouncing(it)) }
}

/**
 * Commands that knock a player down: placed prone, and its armour and injury to be rolled (see
 * [ResolveFallsNode]).
 */
fun knockDownCommands(player: Player, state: PlayerPitchState = PlayerPitchState.PRONE): Command =
    compositeCommandOf(placeProneCommands(player, state), AddContext(KnockedDownContext(player)))

/** The ball that was set bouncing and has not bounced yet, if any. */
fun Game.bouncingBall(): Ball? = balls.firstOrNull { it.state == BallState.BOUNCING }

/**
 * Resolves what players falling left behind: the armour and injury rolls of each knocked down
 * player (newest first), then the bounce of a dropped ball; then runs [after].
 */
class ResolveFallsNode(private val after: (Game) -> Command) : ComputationNode() {
    private val injury: ParentNode = object : ParentNode() {
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = KnockedDown
        override fun onExitNode(state: Game, rules: Rules): Command = GotoNode(this@ResolveFallsNode)
    }
    private val bounce: Node = BounceLooseBallNode { GotoNode(this@ResolveFallsNode) }

    override fun apply(state: Game, rules: Rules): Command = when {
        state.contexts.getContext(KnockedDownContext::class) != null -> GotoNode(injury)
        state.bouncingBall() != null -> GotoNode(bounce)
        else -> after(state)
    }
}

/**
 * Bounces the bouncing ball, then runs [after].
 */
class BounceLooseBallNode(private val after: (Game) -> Command) : ParentNode() {
    override fun onEnterNode(state: Game, rules: Rules): Command? = SetCurrentBall(state.bouncingBall())
    override fun getChildProcedure(state: Game, rules: Rules): Procedure = Bounce
    override fun onExitNode(state: Game, rules: Rules): Command = compositeCommandOf(SetCurrentBall(null), after(state))
}
