package com.pelvevan.engine.common.procedures

import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallState
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.commands.buildCompositeCommand
import com.pelvevan.engine.commands.compositeCommandOf
import com.pelvevan.engine.common.commands.SetCurrentBall
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.commands.fsm.GotoNode
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.flow
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Ball
import com.pelvevan.engine.model.BallState
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.rules.Rules

/**
 * Commands that knock a player down: prone, without tackle zones; a ball the player carries
 * starts bouncing from the player's square.
 */
fun knockDownCommands(player: Player, state: PlayerPitchState = PlayerPitchState.PRONE): Command = buildCompositeCommand {
    add(SetPlayerState(player, state, false))
    player.ball?.let { add(SetBallState.bouncing(it)) }
}

/** The ball that was set bouncing and has not bounced yet, if any. */
fun Game.bouncingBall(): Ball? = balls.firstOrNull { it.state == BallState.BOUNCING }

/**
 * Bounces the bouncing ball, then runs [after].
 */
class BounceLooseBallNode(private val after: (Game) -> Command) : ParentNode() {
    override fun onEnterNode(state: Game, rules: Rules): Command? = SetCurrentBall(state.bouncingBall())
    override fun getChildProcedure(state: Game, rules: Rules): Procedure = Bounce
    override fun onExitNode(state: Game, rules: Rules): Command = compositeCommandOf(SetCurrentBall(null), after(state))
}

/**
 * Runs the rules' knock-down procedure for each player knocked down whose armour is still to be
 * rolled (a RiskingInjuryContext, newest first), then goes to [next].
 */
class ResolveKnockDownsNode(private val next: () -> Node) : ParentNode() {
    override fun skipNodeFor(state: Game, rules: Rules): Node? = next().takeIf { state.contexts.getContext(RiskingInjuryContext::class) == null }
    override fun getChildProcedure(state: Game, rules: Rules): Procedure = rules.flow.knockedDown
    override fun onExitNode(state: Game, rules: Rules): Command = GotoNode(this)
}
