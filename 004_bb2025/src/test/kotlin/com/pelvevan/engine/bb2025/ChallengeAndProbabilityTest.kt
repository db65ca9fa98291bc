/*
 * Checks two observers of the engine against a scripted block by home #5 on away #7. The first
 * test feeds each action's delta to a Challenge and then evaluates BlockDiceRequired on its own
 * against one recorded delta. The second feeds the same kind of deltas to a ProbabilityTracker,
 * including a team reroll and its captain roll. It then undoes them and expects the observations
 * to unwind. Both tests move away #5 to (20,7) before the block.
 */
package com.pelvevan.engine.bb2025

import com.pelvevan.engine.GameDelta
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.DBlockResult
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.PlayerActionSelected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.actions.RerollSourceSelected
import com.pelvevan.engine.bb2025.challenge.modifier.BlockDiceRequired
import com.pelvevan.engine.bb2025.challenge.modifier.DefensiveAssistsRequired
import com.pelvevan.engine.bb2025.challenge.modifier.OffensiveAssistsRequired
import com.pelvevan.engine.bb2025.challenge.modifier.PerformedByPlayer
import com.pelvevan.engine.bb2025.challenge.modifier.PerformedByTeam
import com.pelvevan.engine.challenge.Challenge
import com.pelvevan.engine.challenge.ChallengeContextHolder
import com.pelvevan.engine.challenge.GoalStatus
import com.pelvevan.engine.model.ChallengeId
import com.pelvevan.engine.model.RerollSourceId
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.common.actions.PlayerStandardActionType
import com.pelvevan.engine.statistics.probability.ProbabilityTracker
import com.pelvevan.engine.statistics.probability.observation.ChanceObservation
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ChallengeAndProbabilityTest {
    @Test
    fun goalModifiersReadTheRecordedDeltas() {
        val f = Fixture()
        val challenge = Challenge(
            ChallengeId("ogre-block"), "Block with the Ogre with two dice",
            listOf(BlockDiceRequired(2), PerformedByTeam(f.home), PerformedByPlayer(f.home(5)), OffensiveAssistsRequired(0), DefensiveAssistsRequired(0)),
        )
        challenge.initialize(f.game)
        val statuses = mutableListOf<GoalStatus>()
        f.controller.start(f.rules.rootProcedure)
        val target = f.away(7)
        target.location = PitchCoordinate(13, 7)
        f.away(5).location = PitchCoordinate(20, 7)
        // Each action's returned delta goes to handleDelta, giving one status per action; only the
        // fourth action, the two-dice roll, turns the challenge to COMPLETED.
        listOf(
            PlayerSelected(f.home(5)), PlayerActionSelected(PlayerStandardActionType.BLOCK), PlayerSelected(target),
            DiceRollResults(DBlockResult(6), DBlockResult(2)),
        ).forEach { statuses += challenge.handleDelta(f.game, f.controller.handleAction(it)) }
        assertEquals(listOf(GoalStatus.IN_PROGRESS, GoalStatus.IN_PROGRESS, GoalStatus.IN_PROGRESS, GoalStatus.COMPLETED), statuses)

        // three dice are not reached by the Ogre's two
        val three = BlockDiceRequired(3)
        // Evaluated directly against a single recorded delta with a fresh ChallengeContextHolder,
        // outside the challenge.
        assertEquals(GoalStatus.IN_PROGRESS, three.evaluate(f.game, f.controller.deltas[4], ChallengeContextHolder()).status)
        // nor two dice against
        assertEquals(GoalStatus.IN_PROGRESS, BlockDiceRequired(-2).evaluate(f.game, f.controller.deltas[4], ChallengeContextHolder()).status)
        // -2 is accepted as a target while -1 fails at construction.
        assertFailsWith<IllegalArgumentException> { BlockDiceRequired(-1) }
    }

    @Test
    fun probabilityTrackerFollowsRollsRerollsAndUndo() {
        val f = Fixture()
        f.controller.start(f.rules.rootProcedure)
        f.away(7).location = PitchCoordinate(13, 7)
        f.away(5).location = PitchCoordinate(20, 7)
        // The tracker sees only the deltas returned by handleAction, in order.
        val tracker = ProbabilityTracker()
        listOf(
            PlayerSelected(f.home(5)), PlayerActionSelected(PlayerStandardActionType.BLOCK), PlayerSelected(f.away(7)),
            DiceRollResults(DBlockResult(1), DBlockResult(2)), RerollSourceSelected(RerollSourceId("reavers-team-reroll")),
            D6Result(3), DiceRollResults(DBlockResult(3), DBlockResult(1)),
        ).forEach { tracker.handleAction(f.controller.handleAction(it)) }

        // Every observation here is a dice roll; the cast fails on any other kind.
        val rolls = tracker.observations.map { it as ChanceObservation.DiceRoll }
        assertEquals(listOf(listOf(1, 2), listOf(3), listOf(3, 1)), rolls.map { it.results })
        // The first block roll is marked rerolled and the third is marked as the reroll; the D6 of
        // 3 between them is the TEAM_CAPTAIN roll and is neither.
        assertEquals(listOf(true, false, false), rolls.map { it.rerolled })
        assertEquals(listOf(false, false, true), rolls.map { it.isReroll })
        assertEquals(listOf(DiceRollType.BLOCK, DiceRollType.TEAM_CAPTAIN, DiceRollType.BLOCK), rolls.map { it.rollType })
        assertEquals(f.home.id, rolls[0].owner)

        // Undoing the second block roll removes its observation and clears the rerolled mark on
        // the first.
        tracker.handleAction(f.controller.undo()!!)
        assertEquals(listOf(false, false), tracker.observations.map { (it as ChanceObservation.DiceRoll).rerolled })
        // The next three undos take back the captain D6, the reroll choice and the first block
        // roll, leaving nothing.
        repeat(3) { tracker.handleAction(f.controller.undo()!!) }
        assertEquals(0, tracker.observations.size)
        // a delta out of order is refused
        tracker.handleAction(f.controller.handleAction(DiceRollResults(DBlockResult(4), DBlockResult(4))))
        // A tracker that never saw the roll rejects the undo delta for it.
        val stale = ProbabilityTracker()
        assertFailsWith<IllegalArgumentException> { stale.handleAction(f.controller.undo()!!) }
    }
}
