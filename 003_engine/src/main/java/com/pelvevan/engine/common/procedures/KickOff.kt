/*
 * Runs a kick-off as a chain of nodes that share one KickOffContext. The context is added when the
 * procedure is entered, read by every node through getContext, updated as a copy with
 * UpdateContext, and removed on exit once the receiving team it names is made active. The set-up,
 * placement and dice nodes each wait for one action from the team that actionOwner returns, while
 * Land and BounceKick decide without input. The landing reuses CatchBallNode and the Bounce
 * procedure, and the ball is the current ball only while it bounces.
 */
package com.pelvevan.engine.common.procedures

import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.D8Result
import com.pelvevan.engine.actions.EndTurn
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallCarried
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
import com.pelvevan.engine.common.AbstractRules
import com.pelvevan.engine.common.commands.SetActiveTeam
import com.pelvevan.engine.common.commands.SetCurrentBall
import com.pelvevan.engine.common.context.KickOffContext
import com.pelvevan.engine.common.flow
import com.pelvevan.engine.common.isInHalfOf
import com.pelvevan.engine.common.procedures.tables.injury.readTwoD6
import com.pelvevan.engine.common.reports.SimpleReport
import com.pelvevan.engine.fsm.ActionNode
import com.pelvevan.engine.fsm.ComputationNode
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.fsm.ParentNode
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.BallState
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.context.getContext
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.utils.InvalidGameStateException

/**
 * A kick-off by the active team: the kicking team sets up, then the receiving team (each placing
 * players with PlayerSelected and PitchSquareSelected and ending with EndTurn, which checks the
 * set-up); the kick is placed in the receiving half (PitchSquareSelected) and scatters (a D8 for
 * the direction, then a D6 for the distance); the kick-off table's event is rolled (two D6); then the ball lands:
 * a player there tries to catch it, else it bounces. A ball that ends outside the receiving half
 * is a touchback: the receiving coach gives it to one of its players (PlayerSelected). The
 * receiving team is active afterwards.
 */
object KickOff : Procedure() {
    /**
     * A getter rather than a stored value: SetUpKickingTeam is declared further down the object,
     * so a plain initializer here would run before it and read null.
     */
    override val initialNode: Node get() = SetUpKickingTeam

    /**
     * The active team kicks and the other team receives; FullGame makes the kicking team active
     * before this node runs.
     */
    override fun onEnterProcedure(state: Game, rules: Rules): Command =
        AddContext(KickOffContext(state.activeTeamOrThrow(), state.inactiveTeam()))

    /**
     * Both commands are built while the context still exists, so the receiving team is read before
     * RemoveContextUsingType takes the context away.
     */
    override fun onExitProcedure(state: Game, rules: Rules): Command =
        compositeCommandOf(SetActiveTeam(state.getContext<KickOffContext>().receivingTeam), RemoveContextUsingType(KickOffContext::class))

    /** `true` if the ball lies or is carried in the receiving half. */
    fun isBallInPlay(state: Game, rules: Rules): Boolean {
        // Checks the game's ball, not the current ball, which is set only while BounceKick runs.
        val ball = state.ball
        val square = ball.location as? PitchCoordinate ?: return false
        // A bounce off the pitch still leaves the location at a PitchCoordinate, so the
        // out-of-bounds state has to be checked as well.
        return ball.state != BallState.OUT_OF_BOUNDS && rules.isInHalfOf(state.getContext<KickOffContext>().receivingTeam, square)
    }

    /** Setting up the players of one team, ended by EndTurn when the set-up is legal. */
    class SetUp(private val receiving: Boolean, private val next: () -> Node) : ActionNode() {
        /**
         * One class serves both set-ups, and the receiving flag picks which team of the context
         * may act.
         */
        override fun actionOwner(state: Game, rules: Rules): Team =
            state.getContext<KickOffContext>().let { if (receiving) it.receivingTeam else it.kickingTeam }

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val context = state.getContext<KickOffContext>()
            val team = actionOwner(state, rules)
            return when (action) {
                is PlayerSelected -> {
                    val player = action.getPlayer(state)
                    // A player may be set up if it belongs to the acting team and is either
                    // already on the pitch (so it is moved) or in the reserves.
                    if (player.team != team || !(player.location.isOnPitch(rules) || player.state == PlayerDogoutState.RESERVE)) {
                        throw InvalidGameStateException("${player.name} cannot be set up")
                    }
                    // GotoNode(this) stays on this node and waits for the square. The selection
                    // lives in the context, so a later PlayerSelected replaces it.
                    compositeCommandOf(UpdateContext(context.copy(selectedPlayer = player)), GotoNode(this))
                }
                is PitchSquareSelected -> {
                    val player = context.selectedPlayer ?: throw InvalidGameStateException("No player selected to set up")
                    // Only an empty square on the pitch is checked here. Whether the set-up as a
                    // whole is legal is left to validateSetup on EndTurn.
                    if (!action.coordinate.isOnPitch(rules) || state.getPlayerAt(action.coordinate) != null) {
                        throw InvalidGameStateException("Cannot set up ${player.name} on ${action.coordinate}")
                    }
                    // The selection is cleared after each placement, so every square must be
                    // preceded by a new PlayerSelected.
                    compositeCommandOf(
                        SetPlayerLocation(player, action.coordinate),
                        SetPlayerState(player, PlayerPitchState.STANDING, true),
                        UpdateContext(context.copy(selectedPlayer = null)),
                        GotoNode(this),
                    )
                }
                is EndTurn -> {
                    // validateSetup returns the rules the team's set-up breaks, and an empty
                    // result lets the node move on.
                    val broken = (rules as AbstractRules).validateSetup(team)
                    if (broken.isNotEmpty()) throw InvalidGameStateException("The set-up of ${team.name} breaks the rules: $broken")
                    compositeCommandOf(UpdateContext(context.copy(selectedPlayer = null)), GotoNode(next()))
                }
                else -> throw InvalidGameStateException("Expected a player, a square or EndTurn: $action")
            }
        }
    }

    /**
     * The node after each set-up is passed as a lambda because SetUpReceivingTeam and PlaceKick
     * are not yet initialized when this line runs.
     */
    val SetUpKickingTeam: Node = SetUp(false) { SetUpReceivingTeam }
    val SetUpReceivingTeam: Node = SetUp(true) { PlaceKick }

    object PlaceKick : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<KickOffContext>().kickingTeam

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val context = state.getContext<KickOffContext>()
            val target = (action as? PitchSquareSelected)?.coordinate ?: throw InvalidGameStateException("Expected a square: $action")
            // The aim is checked against the receiving half, but the scattered landing point is
            // not; Land deals with that.
            if (!rules.isInHalfOf(context.receivingTeam, target)) throw InvalidGameStateException("The kick must aim at the receiving half: $target")
            // The ball waits IN_AIR at the aimed square, and the target is kept in the context so
            // that KickDistance can scatter from it.
            return compositeCommandOf(
                SetBallLocation(state.ball, target),
                SetBallState(state.ball, BallState.IN_AIR),
                UpdateContext(context.copy(kickTarget = target)),
                GotoNode(ScatterKick),
            )
        }
    }

    /** The direction the kick scatters in: a D8. */
    object ScatterKick : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<KickOffContext>().kickingTeam

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val d8 = action as? D8Result ?: throw InvalidGameStateException("Expected a D8Result: $action")
            // Only the D8 is stored here; the ball moves once the distance is known.
            return compositeCommandOf(UpdateContext(state.getContext<KickOffContext>().copy(scatter = d8)), GotoNode(KickDistance))
        }
    }

    /** How far the kick scatters: a D6. */
    object KickDistance : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<KickOffContext>().kickingTeam

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val d6 = action as? D6Result ?: throw InvalidGameStateException("Expected a D6Result: $action")
            val context = state.getContext<KickOffContext>()
            // Moves the aimed square by the D6 in the D8's Bounce direction. For example, a D8 of
            // 7 (DOWN) and a D6 of 3 put the ball three squares below the target.
            val landing = context.kickTarget!!.move(Bounce.direction(context.scatter!!), d6.value)
            // The ball is still IN_AIR here, and Land settles it after the event is rolled.
            return compositeCommandOf(SetBallLocation(state.ball, landing), GotoNode(RollKickOffEvent))
        }
    }

    object RollKickOffEvent : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<KickOffContext>().kickingTeam

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val dice = readTwoD6(action)
            // The event is only stored and reported, and the ball lands next whatever the event
            // is.
            val event = rules.flow.kickOffTable.roll(dice[0], dice[1])
            return compositeCommandOf(
                UpdateContext(state.getContext<KickOffContext>().copy(event = event)),
                SimpleReport("Kick-off: $event"),
                GotoNode(Land),
            )
        }
    }

    object Land : ComputationNode() {
        override fun apply(state: Game, rules: Rules): Command {
            val ball = state.ball
            val player = (ball.location as PitchCoordinate).let { state.getPlayerAt(it) }
            return when {
                // This is checked first, so a ball outside the receiving half or off the pitch
                // goes straight to a touchback: nobody catches it and it does not bounce.
                !isBallInPlay(state, rules) -> compositeCommandOf(SetBallState.outOfBounds(ball), GotoNode(Touchback))
                // A player who is prone or has no tackle zones does not catch, and the ball
                // bounces from that player's square instead.
                player?.canCatch() == true -> GotoNode(CatchKick)
                else -> compositeCommandOf(SetBallState.bouncing(ball), GotoNode(BounceKick))
            }
        }
    }

    /**
     * CatchBallNode finds the catcher through ballInPlay, which is the game's ball because no
     * current ball is set here. A failed catch leaves the ball bouncing and leads to BounceKick.
     */
    val CatchKick: Node = CatchBallNode { state -> if (state.ball.state == BallState.CARRIED) ExitProcedure() else GotoNode(BounceKick) }

    object BounceKick : ParentNode() {
        /**
         * Bounce works on the current ball and fails without one, so the game's ball is made
         * current before the child procedure starts.
         */
        override fun onEnterNode(state: Game, rules: Rules): Command = SetCurrentBall(state.ball)
        override fun getChildProcedure(state: Game, rules: Rules): Procedure = Bounce

        override fun onExitNode(state: Game, rules: Rules): Command {
            // Bounce ends with the ball caught, on the ground, or out of bounds. Only the first
            // two count as settled.
            val settled = state.ball.state == BallState.CARRIED || state.ball.state == BallState.ON_GROUND
            // The current ball is cleared on both paths. A ball that settled outside the receiving
            // half also leads to a touchback.
            return compositeCommandOf(SetCurrentBall(null), if (settled && isBallInPlay(state, rules)) ExitProcedure() else GotoNode(Touchback))
        }
    }

    object Touchback : ActionNode() {
        override fun actionOwner(state: Game, rules: Rules): Team = state.getContext<KickOffContext>().receivingTeam

        override fun applyAction(action: GameAction, state: Game, rules: Rules): Command {
            val player = (action as? PlayerSelected)?.getPlayer(state) ?: throw InvalidGameStateException("Expected a player: $action")
            // The chosen player must belong to the receiving team, be standing and be on the
            // pitch.
            if (player.team != actionOwner(state, rules) || !player.isStanding || !player.location.isOnPitch(rules)) {
                throw InvalidGameStateException("${player.name} cannot take the touchback")
            }
            // The ball is handed over with no catch roll.
            return compositeCommandOf(SimpleReport("Touchback: ${player.name}"), SetBallCarried(state.ball, player), ExitProcedure())
        }
    }
}
