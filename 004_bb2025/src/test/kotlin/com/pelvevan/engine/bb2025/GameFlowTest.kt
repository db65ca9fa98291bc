/*
 * Each test builds fresh fixtures through started, then feeds a scripted list of actions through
 * play or action. Because each script supplies every die, the squares, states and scores asserted
 * follow directly from its numbers. Tests read the controller's current node, the action owner and
 * the active team to see where the flow stands. Whenever the current node refuses an action, the
 * test expects InvalidGameStateException.
 */
package com.pelvevan.engine.bb2025

import com.pelvevan.engine.actions.D16Result
import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.D8Result
import com.pelvevan.engine.actions.DBlockResult
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.EndTurn
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.NoRerollSelected
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerActionSelected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallCarried
import com.pelvevan.engine.commands.SetBallLocation
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.SetPlayerState
import com.pelvevan.engine.actions.PassTypeSelected
import com.pelvevan.engine.common.context.PassContext
import com.pelvevan.engine.rules.common.actions.PassType
import com.pelvevan.engine.common.context.RiskingInjuryContext
import com.pelvevan.engine.common.procedures.KickOff
import com.pelvevan.engine.common.procedures.PreGame
import com.pelvevan.engine.common.procedures.TeamTurn
import com.pelvevan.engine.model.BallState
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.actions.PlayerStandardActionType
import com.pelvevan.engine.rules.common.tables.KickOffEvent
import com.pelvevan.engine.rules.common.tables.Weather
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.engine.utils.InvalidGameStateException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The flow of a game through the rules' root procedure, dice given as actions: pre-game, kick-off,
 * the ball in play, knock-downs, touchdowns and halves.
 */
class GameFlowTest {
    /**
     * Two D6 results in one action, fed where the engine asks for a pair: weather, armour, injury
     * and the kick-off event in these tests.
     */
    private fun d6(a: Int, b: Int) = DiceRollResults(D6Result(a), D6Result(b))

    /** A fixture's game started at the rules' root procedure, after the commands [setup] gives. */
    private fun started(setUp: Boolean = true, setup: Fixture.() -> List<Command> = { emptyList() }) =
        Fixture(setUp = setUp).apply { controller.start(rules.rootProcedure, *setup().toTypedArray()) }

    /**
     * Actions are handled in order; the first one refused throws, and the rest are never handled.
     */
    private fun Fixture.play(vararg actions: GameAction) = actions.forEach { controller.handleAction(it) }

    /**
     * Sends only the player, the action type and the squares; any dice or reroll choices the
     * action leads to are fed afterwards with play.
     */
    private fun Fixture.action(player: Player, type: PlayerStandardActionType, vararg squares: PitchCoordinate) =
        play(PlayerSelected(player), PlayerActionSelected(type), *squares.map { PitchSquareSelected(it) }.toTypedArray())

    /** Both teams set up from the shipped set-up file, the kicking team first. */
    private fun Fixture.setUpBoth() {
        // During set-up the active team is the kicking team, so it places its players first and
        // the other team second.
        val kicking = game.activeTeamOrThrow()
        // setupActions turns the shared set-up file into the actions that place the given team's
        // players.
        play(*AlmerexFiles.setupActions(rules, kicking, setup).toTypedArray())
        play(*AlmerexFiles.setupActions(rules, game.otherTeam(kicking), setup).toTypedArray())
    }

    @Test
    fun preGameRollsFansAndWeather() {
        val f = started(setUp = false)
        assertEquals(PreGame.RollFanFactor, f.controller.currentNode)
        // Fan factor wants two D3 results, so a pair of D6 is refused.
        assertFailsWith<InvalidGameStateException> { f.play(d6(1, 3)) }
        f.play(DiceRollResults(D3Result(1), D3Result(3)))
        // A D3 of 1 for home gives a fan factor of 2, and a 3 for away gives 4.
        assertEquals(2 to 4, f.home.fanFactor to f.away.fanFactor)
        f.play(d6(1, 1))
        assertEquals(Weather.SWELTERING_HEAT, f.game.weather)
        // the away team kicks off first and sets up first
        assertEquals(KickOff.SetUpKickingTeam, f.controller.currentNode)
        assertEquals(f.away.id, f.controller.actionOwner())
    }

    @Test
    fun kickOffChecksTheSetUpAndLandsTheBall() {
        val f = started(setUp = false)
        // Fan factors and weather, as in the pre-game test, bring the flow to the kicking team's
        // set-up.
        f.play(DiceRollResults(D3Result(1), D3Result(1)), d6(3, 4))
        // Ending a turn is refused while the teams are still setting up.
        assertFailsWith<InvalidGameStateException> { f.play(EndTurn) }
        f.setUpBoth()
        // A kick aimed at (20, 7) is refused, while (11, 7) below is accepted.
        assertFailsWith<InvalidGameStateException> { f.play(PitchSquareSelected(20, 7)) }
        // the kick scatters into the kicking half: a touchback for a receiving player
        f.play(PitchSquareSelected(11, 7), D8Result(5), D6Result(3), d6(6, 6))
        // The last report ends with the event name after ": "; valueOf throws if that text names
        // no event.
        assertEquals(KickOffEvent.PITCH_INVASION, f.game.reports.last().let { KickOffEvent.valueOf(it.substringAfter(": ")) })
        assertEquals(KickOff.Touchback, f.controller.currentNode)
        // Only a receiving player may take the touchback ball.
        assertFailsWith<InvalidGameStateException> { f.play(PlayerSelected(f.away(3))) }
        f.play(PlayerSelected(f.home(3)))
        assertTrue(f.home(3).hasBall())
        assertEquals(TeamTurn.SelectPlayer, f.controller.currentNode)
        assertEquals(f.home, f.game.activeTeam)

        // a kick landing on a standing player is caught
        val g = started(setUp = false)
        g.play(DiceRollResults(D3Result(1), D3Result(1)), d6(3, 4))
        g.setUpBoth()
        // The same kind of kick with other dice; the extra final D6 is for the catch, since home
        // player 4 ends up holding the ball.
        g.play(PitchSquareSelected(8, 5), D8Result(5), D6Result(1), d6(3, 4), D6Result(3))
        assertTrue(g.home(4).hasBall())
        assertEquals(TeamTurn.SelectPlayer, g.controller.currentNode)
    }

    @Test
    fun ballInPlayPickUpDodgeAndHandOff() {
        // a failed pick-up bounces the ball and ends the turn
        val f = started { listOf(SetBallLocation(game.ball, PitchCoordinate(10, 5))) }
        f.action(f.home(4), PlayerStandardActionType.MOVE, PitchCoordinate(10, 5))
        // The pick-up D6 of 1 fails and the reroll is declined; the D8 of 2 then bounces the ball
        // from (10, 5) to (10, 4).
        f.play(D6Result(1), NoRerollSelected(), D8Result(2))
        assertEquals(PitchCoordinate(10, 4), f.game.ball.location)
        assertEquals(BallState.ON_GROUND, f.game.ball.state)
        assertEquals(f.away, f.game.activeTeam)

        // a failed dodge out of the opponents' tackle zones: the player falls over, armour rolled
        val g = started()
        g.action(g.home(7), PlayerStandardActionType.MOVE, PitchCoordinate(11, 5))
        g.play(D6Result(1), NoRerollSelected())
        // After the failed dodge, the armour roll is the opponents' input, so the away team owns
        // the next action.
        assertEquals(g.away.id, g.controller.actionOwner())
        g.play(d6(2, 3))
        assertEquals(PlayerPitchState.PRONE, g.home(7).state)
        // The injury context is gone once the armour roll is settled.
        assertNull(g.game.contexts.getContext(RiskingInjuryContext::class))
        assertEquals(g.away, g.game.activeTeam)

        // a hand-off caught by a team-mate keeps the turn going; a rush beyond the movement allowance
        val h = started { listOf(SetBallCarried(game.ball, home(3))) }
        // Player 3, carrying the ball, goes via (7, 7) and (6, 7). Player 11 is then chosen, and a
        // D6 of 4 leaves the ball with it while the turn keeps running.
        h.action(h.home(3), PlayerStandardActionType.HAND_OFF, PitchCoordinate(7, 7), PitchCoordinate(6, 7))
        h.play(PlayerSelected(h.home(11)), D6Result(4))
        assertTrue(h.home(11).hasBall())
        assertEquals(TeamTurn.SelectPlayer, h.controller.currentNode)
        // The range maps 1..6 to x 10 down to 5 on row 2, which is six squares. The seventh
        // square, (4, 2), is the rush, and its D6 of 2 succeeds.
        h.action(h.home(9), PlayerStandardActionType.MOVE, *(1..6).map { PitchCoordinate(11 - it, 2) }.toTypedArray(), PitchCoordinate(4, 2))
        h.play(D6Result(2))
        assertEquals(PitchCoordinate(4, 2), h.home(9).location)
        assertEquals(h.home, h.game.activeTeam)

        // a fumbled pass bounces from the thrower and ends the turn
        val p = started { listOf(SetBallCarried(game.ball, home(3))) }
        p.action(p.home(3), PlayerStandardActionType.PASS)
        // Standard pass aimed at (11, 7). The D6 of 1 fumbles and the reroll is declined, then the
        // D8 of 4 bounces the ball to (7, 7).
        p.play(PassTypeSelected(PassType.STANDARD), PitchSquareSelected(11, 7), D6Result(1), NoRerollSelected(), D8Result(4))
        assertEquals(PitchCoordinate(7, 7), p.game.ball.location)
        assertEquals(BallState.ON_GROUND, p.game.ball.state)
        // After the fumble, the pass context is removed and the turn passes to away.
        assertNull(p.game.contexts.getContext(PassContext::class))
        assertEquals(p.away, p.game.activeTeam)
    }

    @Test
    fun knockDownRollsArmourInjuryAndCasualty() {
        val f = started()
        // The snapshot is taken before any action, to compare against after every action is
        // undone.
        val started = f.snapshot()
        val victim = f.away(7)
        // Block die 6 and no reroll, then armour 5 and 5, injury 6 and 6, a casualty D16 of 13 and
        // a D6 of 3. The victim ends in the dogout with a lasting injury.
        val actions = arrayOf(
            PlayerSelected(f.home(7)), PlayerActionSelected(PlayerStandardActionType.BLOCK), PlayerSelected(victim),
            DiceRollResults(DBlockResult(6)), NoRerollSelected(), d6(5, 5), d6(6, 6), D16Result(13), D6Result(3),
        )
        f.play(*actions)
        assertEquals(Dogout, victim.location)
        assertEquals(PlayerDogoutState.LASTING_INJURY, victim.state)
        // Reports are read from the end, and the second-to-last one holds the injury line.
        assertEquals("Otto Rein: smashed knee", f.game.reports[f.game.reports.size - 2])
        assertNull(f.game.contexts.getContext(RiskingInjuryContext::class))
        assertEquals(TeamTurn.SelectPlayer, f.controller.currentNode)
        // One undo per handled action must bring back the exact start snapshot.
        repeat(actions.size) { f.controller.undo() }
        assertEquals(started, f.snapshot())

        // armour that holds leaves the player prone on the pitch; a stunned one stays there too
        val g = started()
        // Armour of 4 and 5 holds, so away player 7 lies prone at (14, 6).
        g.play(PlayerSelected(g.home(7)), PlayerActionSelected(PlayerStandardActionType.BLOCK), PlayerSelected(g.away(7)), DiceRollResults(DBlockResult(6)), NoRerollSelected(), d6(4, 5))
        assertEquals(PlayerPitchState.PRONE, g.away(7).state)
        assertEquals(PitchCoordinate(14, 6), g.away(7).location)
        // Armour of 6 and 5 is broken, and the injury roll of 4 and 3 leaves player 8 stunned.
        g.play(PlayerSelected(g.home(8)), PlayerActionSelected(PlayerStandardActionType.BLOCK), PlayerSelected(g.away(8)), DiceRollResults(DBlockResult(6)), NoRerollSelected(), d6(6, 5), d6(4, 3))
        assertEquals(PlayerPitchState.STUNNED, g.away(8).state)

        // a foul rolls armour with the assists and injury; doubles on the armour send the fouler off
        val h = started { listOf(SetPlayerState(away(7), PlayerPitchState.PRONE, false)) }
        // Foul: the armour roll of 5 and 5 is doubles, which bans the fouler. The injury of 4 and
        // 4 knocks the victim out, and the turn passes to away.
        h.play(PlayerSelected(h.home(7)), PlayerActionSelected(PlayerStandardActionType.FOUL), PlayerSelected(h.away(7)), d6(5, 5), d6(4, 4))
        assertEquals(PlayerDogoutState.KNOCKED_OUT, h.away(7).state)
        assertEquals(PlayerDogoutState.BANNED, h.home(7).state)
        assertEquals(h.away, h.game.activeTeam)
    }

    @Test
    fun touchdownEndsTheDriveAndHalvesEndTheGame() {
        // Player 4 starts at (24, 5) holding the ball, one step from (25, 5), where the move
        // scores.
        val f = started { listOf(SetPlayerLocation(home(4), PitchCoordinate(24, 5)), SetBallCarried(game.ball, home(4))) }
        val scorer = f.home(4)
        f.action(scorer, PlayerStandardActionType.MOVE, PitchCoordinate(25, 5))
        assertEquals(1 to 0, f.home.score to f.away.score)
        // After the touchdown, every player goes back to the dogout for the next kick-off.
        assertTrue(f.game.players.all { it.location == Dogout })
        // the scoring team kicks off
        assertEquals(KickOff.SetUpKickingTeam, f.controller.currentNode)
        assertEquals(f.home.id, f.controller.actionOwner())

        val g = started()
        // turnsPerHalf end turns for each team finish the first half.
        repeat(2 * g.rules.turnsPerHalf) { g.play(EndTurn) }
        assertEquals(2, g.game.half)
        // Away kicked first, so home is the active, kicking team at the start of the second half.
        assertEquals(g.home, g.game.activeTeam)
        g.setUpBoth()
        // A kick and its dice hand the turn to the away team.
        g.play(PitchSquareSelected(19, 4), D8Result(7), D6Result(1), d6(3, 4), D8Result(5))
        assertEquals(g.away, g.game.activeTeam)
        // Another full half of end turns finishes the game: the stack empties and no team is left
        // active.
        repeat(2 * g.rules.turnsPerHalf) { g.play(EndTurn) }
        assertTrue(g.game.stack.isEmpty)
        assertNull(g.game.activeTeam)
    }
}
