package com.pelvevan.engine.commands

import com.pelvevan.engine.model.Ball
import com.pelvevan.engine.model.BallState
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.locations.Location

/**
 * Puts a ball on a location (or takes it off the pitch with `null`).
 */
class SetBallLocation(val ball: Ball, val location: Location?) : Command {
    private var old: Location? = null
    override fun execute(state: Game) { old = ball.location; ball.location = location }
    override fun undo(state: Game) { ball.location = old }
}

/**
 * Sets a ball's state. Any state other than CARRIED takes the ball from its carrier.
 */
class SetBallState(val ball: Ball, val ballState: BallState) : Command {
    private lateinit var old: BallState
    private var oldCarrier: Player? = null
    override fun execute(state: Game) {
        old = ball.state
        oldCarrier = ball.carriedBy
        ball.state = ballState
        if (ballState != BallState.CARRIED) {
            oldCarrier?.ball = null
            ball.carriedBy = null
        }
    }
    override fun undo(state: Game) {
        ball.state = old
        ball.carriedBy = oldCarrier
        oldCarrier?.ball = ball
    }

    companion object {
        fun bouncing(ball: Ball) = SetBallState(ball, BallState.BOUNCING)
        fun onGround(ball: Ball) = SetBallState(ball, BallState.ON_GROUND)
        fun outOfBounds(ball: Ball) = SetBallState(ball, BallState.OUT_OF_BOUNDS)
    }
}

/**
 * Gives a ball to a player, who then carries it.
 */
class SetBallCarried(val ball: Ball, val player: Player) : Command {
    private lateinit var old: BallState
    private var oldLocation: Location? = null
    override fun execute(state: Game) {
        old = ball.state
        oldLocation = ball.location
        ball.state = BallState.CARRIED
        ball.carriedBy = player
        ball.location = player.location
        player.ball = ball
    }
    override fun undo(state: Game) {
        ball.state = old
        ball.carriedBy = null
        ball.location = oldLocation
        player.ball = null
    }
}
