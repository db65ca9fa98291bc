/*
 * Most tests hand a single procedure to run with home active and the given start commands. run
 * checks that the scripted actions finish the procedure and undoes them back to the start
 * snapshot. It then replays the actions and expects the same end snapshot, so the assertions after
 * run read the replayed end state. The last three tests drive the controller directly to check
 * refused actions, the rollback of a failing command, the reroll limits and the rules' undo
 * settings.
 */
package com.pelvevan.engine.bb2025

import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.D8Result
import com.pelvevan.engine.actions.DBlockResult
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.NoRerollSelected
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.actions.RerollSourceSelected
import com.pelvevan.engine.bb2025.context.AlwaysHungryContext
import com.pelvevan.engine.bb2025.context.TeamCaptainRollContext
import com.pelvevan.engine.bb2025.procedures.actions.block.BreatheFireAction
import com.pelvevan.engine.bb2025.procedures.actions.block.ChompAction
import com.pelvevan.engine.bb2025.procedures.actions.block.singleblock.SingleStandardBlockStep
import com.pelvevan.engine.bb2025.procedures.actions.throwteammate.AlwaysHungryStep
import com.pelvevan.engine.bb2025.procedures.rerolls.TeamCaptainRoll
import com.pelvevan.engine.commands.Command
import com.pelvevan.engine.commands.SetBallCarried
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.common.commands.SetActiveTeam
import com.pelvevan.engine.common.context.ActivatePlayerContext
import com.pelvevan.engine.common.context.BlockContext
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.BallState
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.RerollSourceId
import com.pelvevan.engine.model.TurnOver
import com.pelvevan.engine.model.locations.Dogout
import com.pelvevan.engine.rules.builder.UndoActionBehavior
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.procedures.actions.punt.PuntAction
import com.pelvevan.engine.utils.InvalidGameStateException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Each present bb2025 procedure from start to end, dice given as actions; then every action is
 * undone and the game is as it was after the start.
 */
class ProceduresTest {
    /**
     * Source id under which the home team's reroll is offered; RerollSourceSelected picks the
     * reroll by this id.
     */
    private val homeReroll = RerollSourceId("reavers-team-reroll")

    private fun Fixture.run(procedure: Procedure, setup: List<Command>, vararg actions: GameAction) {
        // SetActiveTeam goes first so the procedure acts for home, and the setup commands follow
        // it.
        controller.start(procedure, SetActiveTeam(home), *setup.toTypedArray())
        val started = snapshot()
        actions.forEach { controller.handleAction(it) }
        // An empty stack means these exact actions took the procedure to its end; the message
        // names the node still waiting.
        assertTrue(game.stack.isEmpty, "procedure did not end: ${game.stack.current}")
        val ended = snapshot()
        // Each action must be undoable with one undo, under whatever undo setting the fixture's
        // rules carry.
        repeat(actions.size) { assertTrue(controller.undo() != null) }
        assertEquals(started, snapshot())
        // Replaying the same actions must rebuild the same end state, so the outcome depends on
        // the actions alone.
        actions.forEach { controller.handleAction(it) }
        assertEquals(ended, snapshot())
    }

    @Test
    fun standardBlockWithTeamReroll() {
        val f = Fixture()
        val attacker = f.home(7)
        val defender = f.away(7)
        // Block die 1, team reroll chosen, a D6 of 2, then block die 6. The 2 is a failed Team
        // Captain roll, so the reroll is spent and rerolls fall from 3 to 2.
        f.run(
            SingleStandardBlockStep, listOf(AddContext(BlockContext(attacker, defender))),
            DiceRollResults(DBlockResult(1)), RerollSourceSelected(homeReroll), D6Result(2), DiceRollResults(DBlockResult(6)),
        )
        assertEquals(PitchCoordinate(14, 6), defender.location)
        assertEquals(PlayerPitchState.PRONE, defender.state)
        assertEquals(PlayerPitchState.STANDING, attacker.state)
        assertEquals(2, f.home.rerolls)
        // The reroll context is cleared once the block ends.
        assertNull(f.game.rerollContextOrNull)
        assertFalse(f.game.getContext<BlockContext>().turnOver)
    }

    @Test
    fun failedFoulAppearanceStopsTheBlock() {
        val f = Fixture()
        val defender = f.away(2)
        // Both players are moved by direct assignment before start, so their squares are already
        // part of the start snapshot.
        defender.location = PitchCoordinate(3, 3)
        f.home(1).location = PitchCoordinate(2, 3)
        // A single D6 of 1 with no reroll ends the block before any block dice, with a turnover
        // and the defender still standing.
        f.run(SingleStandardBlockStep, listOf(AddContext(BlockContext(f.home(1), defender))), D6Result(1), NoRerollSelected())
        assertTrue(f.game.getContext<BlockContext>().turnOver)
        assertEquals(PlayerPitchState.STANDING, defender.state)
    }

    @Test
    fun dauntlessRaisesStrengthForTheBlock() {
        val f = Fixture()
        val attacker = f.home(1)
        val ogre = f.away(5)
        attacker.location = PitchCoordinate(3, 3)
        ogre.location = PitchCoordinate(4, 3)
        // A D6 of 3, then block die 3 with no reroll; the ogre is pushed from (4, 3) to (5, 3).
        f.run(SingleStandardBlockStep, listOf(AddContext(BlockContext(attacker, ogre))), D6Result(3), DiceRollResults(DBlockResult(3)), NoRerollSelected())
        // The raised strength of 5 is still there after the procedure ends, and run's snapshots
        // include strength.
        assertEquals(5, attacker.strength)
        assertEquals(PitchCoordinate(5, 3), ogre.location)
        assertTrue(f.game.reports.any { "Dauntless" in it })
    }

    @Test
    fun chompWithReroll() {
        val f = Fixture()
        val target = f.away(8)
        f.run(
            ChompAction, listOf(AddContext(ActivatePlayerContext(f.home(8)))),
            PlayerSelected(target), D6Result(2), RerollSourceSelected(homeReroll), D6Result(6), D6Result(5),
        )
        assertFalse(target.hasTackleZones)
        assertTrue(f.game.getContext<ActivatePlayerContext>().markedActionAsUsed)
        // the Team Captain rolled a 6: the team reroll is kept
        assertEquals(3, f.home.rerolls)
    }

    @Test
    fun breatheFirePlacesTargetProne() {
        val f = Fixture()
        val target = f.away(7)
        f.run(BreatheFireAction, listOf(AddContext(ActivatePlayerContext(f.home(7)))), PlayerSelected(target), D6Result(4), NoRerollSelected())
        assertEquals(PlayerPitchState.PRONE, target.state)
        assertTrue(f.game.getContext<ActivatePlayerContext>().markedActionAsUsed)
    }

    @Test
    fun teamCaptainRoll() {
        val f = Fixture()
        val captain = f.home.getTeamCaptain()!!
        f.run(TeamCaptainRoll, listOf(AddContext(TeamCaptainRollContext(captain))), D6Result(2), NoRerollSelected())
        // A 2 fails and the offered reroll is declined; on a fresh fixture a 6 succeeds with no
        // reroll choice at all.
        assertFalse(f.game.getContext<TeamCaptainRollContext>().isSuccess)
        val g = Fixture()
        g.run(TeamCaptainRoll, listOf(AddContext(TeamCaptainRollContext(captain))), D6Result(6))
        assertTrue(g.game.getContext<TeamCaptainRollContext>().isSuccess)
    }

    @Test
    fun alwaysHungryThrowerEatsTheBallCarrier() {
        val f = Fixture()
        val halfling = f.home(6)
        f.run(
            AlwaysHungryStep, listOf(SetBallCarried(f.game.ball, halfling), AddContext(AlwaysHungryContext(f.home(5), halfling))),
            D6Result(1), NoRerollSelected(), D6Result(1), NoRerollSelected(), D8Result(7),
        )
        assertEquals(Dogout, halfling.location)
        assertEquals(PlayerDogoutState.DEAD, halfling.state)
        assertEquals(PitchCoordinate(9, 10), f.game.ball.location)
        assertEquals(BallState.ON_GROUND, f.game.ball.state)
        assertEquals(TurnOver.STANDARD, f.game.turnOver)
    }

    @Test
    fun puntVeersAndBounces() {
        val f = Fixture()
        val punter = f.home(3)
        assertEquals(PitchCoordinate(8, 7), punter.location)
        f.run(
            PuntAction, listOf(SetBallCarried(f.game.ball, punter), AddContext(ActivatePlayerContext(punter))),
            PitchSquareSelected(9, 7), D3Result(3), RerollSourceSelected(homeReroll), D6Result(1), D3Result(2), D6Result(2), D8Result(5),
        )
        assertEquals(PitchCoordinate(11, 7), f.game.ball.location)
        assertEquals(BallState.ON_GROUND, f.game.ball.state)
        assertTrue(punter.skills.filterIsInstance<com.pelvevan.engine.bb2025.skills.Punt>().single().isSpecialActionUsed)
        assertEquals(2, f.home.rerolls)
    }

    @Test
    fun refusedActionLeavesTheGameUnchanged() {
        val f = Fixture()
        f.controller.start(SingleStandardBlockStep, SetActiveTeam(f.home), AddContext(BlockContext(f.home(7), f.away(7))))
        val before = f.snapshot()
        // Two block dice and then a lone D6 are both refused here, and the snapshot below shows
        // neither left a trace.
        assertFailsWith<InvalidGameStateException> { f.controller.handleAction(DiceRollResults(DBlockResult(1), DBlockResult(2))) }
        assertFailsWith<InvalidGameStateException> { f.controller.handleAction(D6Result(3)) }
        assertEquals(before, f.snapshot())
        // a command failing half way through an action takes back what it had done
        f.game.contexts.getContext(com.pelvevan.engine.model.context.UseRerollContext::class)!!.let {
            f.controller.handleAction(DiceRollResults(DBlockResult(2)))
            val atChoice = f.snapshot()
            // The block context is removed by executing the command straight on the game, outside
            // the controller, so the next action's commands fail part way through.
            f.game.getContext<BlockContext>().let { ctx -> com.pelvevan.engine.commands.context.RemoveContextUsingReference(ctx).execute(f.game) }
            val broken = f.snapshot()
            assertFailsWith<InvalidGameStateException> { f.controller.handleAction(NoRerollSelected()) }
            // The failed action leaves the state exactly as it was just before it, and the next
            // line confirms the removal did change the state.
            assertEquals(broken, f.snapshot())
            assertTrue(atChoice != broken)
        }
    }

    @Test
    fun aRollIsRerolledOnlyOnceAndTeamRerollOncePerTurn() {
        val f = Fixture()
        f.controller.start(SingleStandardBlockStep, SetActiveTeam(f.home), AddContext(BlockContext(f.home(7), f.away(7))))
        // Block die 1, team reroll, a D6 of 5, then block die 1 again. The second result stands,
        // and the procedure ends with the attacker prone and a turnover.
        f.controller.handleAction(DiceRollResults(DBlockResult(1)))
        f.controller.handleAction(RerollSourceSelected(homeReroll))
        f.controller.handleAction(D6Result(5))
        f.controller.handleAction(DiceRollResults(DBlockResult(1)))
        // the rerolled Player Down stands: no second reroll is offered
        assertTrue(f.game.stack.isEmpty)
        assertEquals(PlayerPitchState.PRONE, f.home(7).state)
        assertTrue(f.game.getContext<BlockContext>().turnOver)

        val g = Fixture()
        g.controller.start(ChompAction, SetActiveTeam(g.home), AddContext(ActivatePlayerContext(g.home(8))))
        // The turn's reroll is marked used before the roll, so the failed D6 of 1 ends the
        // procedure at once, and choosing the reroll afterwards is refused.
        g.home.turnData = g.home.turnData.copy(rerollUsed = true)
        g.controller.handleAction(PlayerSelected(g.away(8)))
        g.controller.handleAction(D6Result(1))
        // the team reroll of this turn is used: the failed roll stands
        assertTrue(g.game.stack.isEmpty)
        assertFailsWith<InvalidGameStateException> { g.controller.handleAction(RerollSourceSelected(homeReroll)) }
    }

    @Test
    fun undoFollowsTheRules() {
        // With ONLY_NON_RANDOM_ACTIONS, undo right after the D6 result returns null, while undo
        // after the reroll decision returns something.
        val f = Fixture(StandardBB2025Rules(UndoActionBehavior.ONLY_NON_RANDOM_ACTIONS))
        f.controller.start(ChompAction, SetActiveTeam(f.home), AddContext(ActivatePlayerContext(f.home(8))))
        f.controller.handleAction(PlayerSelected(f.away(8)))
        f.controller.handleAction(D6Result(2))
        assertNull(f.controller.undo())
        f.controller.handleAction(NoRerollSelected())
        assertTrue(f.controller.undo() != null)

        // With NOT_ALLOWED, even selecting a player cannot be undone.
        val g = Fixture(StandardBB2025Rules(UndoActionBehavior.NOT_ALLOWED))
        g.controller.start(ChompAction, SetActiveTeam(g.home), AddContext(ActivatePlayerContext(g.home(8))))
        g.controller.handleAction(PlayerSelected(g.away(8)))
        assertNull(g.controller.undo())
    }
}
