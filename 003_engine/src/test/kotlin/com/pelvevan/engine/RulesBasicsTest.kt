/*
 * Tests basic rule calculations on small fixtures: a roster of four positions, one team and a
 * helper that picks a player's position by the strength in its id. The tests cover Probability
 * range checks, block dice counts and who chooses, throw-in directions and agility tests.
 */
package com.pelvevan.engine

import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.common.AbstractRules
import com.pelvevan.engine.common.context.BlockContext
import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.model.Direction
import com.pelvevan.engine.model.PlayerId
import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PositionId
import com.pelvevan.engine.model.RosterId
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.model.modifiers.SimpleDiceModifier
import com.pelvevan.engine.rules.common.roster.Position
import com.pelvevan.engine.rules.common.roster.Roster
import com.pelvevan.engine.rules.common.testAgainstAgility
import com.pelvevan.engine.statistics.probability.Probability
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RulesBasicsTest {
    private val roster = Roster(RosterId("r"), "R", 50000, positions = listOf(
        Position(PositionId("s2"), "Two", 1, 0, 6, 2, 3, 4, 8),
        Position(PositionId("s3"), "Three", 1, 0, 6, 3, 3, 4, 8),
        Position(PositionId("s5"), "Five", 1, 0, 6, 5, 4, 4, 8),
        Position(PositionId("s7"), "Seven", 1, 0, 6, 7, 4, 4, 8),
    ))
    private val team = Team(TeamId("t"), "T", roster, Coach(CoachId("c"), "C"))
    private fun player(strength: Int) = Player(team, PlayerId("p$strength"), "P$strength", PlayerNo(strength), roster.getPosition(PositionId("s$strength")))

    @Test
    fun probabilityKeepsNoNegativeZeroAndStaysInRange() {
        // -0.0 is stored as 0.0. A value above 1 and a subtraction that would go below 0 must both
        // throw IllegalArgumentException.
        assertEquals("0.0", Probability(-0.0).value.toString())
        assertFailsWith<IllegalArgumentException> { Probability(1.5) }
        assertFailsWith<IllegalArgumentException> { Probability(0.2) - Probability(0.5) }
    }

    @Test
    fun blockDiceFollowStrength() {
        val three = player(3)
        // A negative count means the defender is stronger and mirrors the positive case: 3 against
        // 5 gives -2 like 5 against 3, and 2 against 5 gives -3 like 7 against 3.
        assertEquals(1, BlockContext(three, player(3)).calculateNoOfBlockDice())
        assertEquals(2, BlockContext(player(5), three).calculateNoOfBlockDice())
        assertEquals(3, BlockContext(player(7), three).calculateNoOfBlockDice())
        assertEquals(-2, BlockContext(three, player(5)).calculateNoOfBlockDice())
        assertEquals(-3, BlockContext(player(2), player(5)).calculateNoOfBlockDice())
        // assists count: 3 + 2 against 5 is even
        assertEquals(1, BlockContext(three, player(5), offensiveAssists = 2).calculateNoOfBlockDice())
        // The attacker chooses when stronger, here 3 against 2.
        assertEquals(three, BlockContext(three, player(2)).chooser)
    }

    @Test
    fun throwInVeersByTheD3() {
        val rules = object : AbstractRules() {
            override val name = "test"
            override val gameType get() = TODO()
            override val fieldWidth = 26
            override val fieldHeight = 15
            override val turnsPerHalf = 8
            override val undoActionBehavior get() = TODO()
            override val teamActions get() = TODO()
            override val skillSettings get() = TODO()
        }
        // The D3 picks one of three directions around the given one: 1 turns one step
        // anticlockwise, 2 keeps it and 3 turns one step clockwise. So from LEFT, 3 gives UP_LEFT.
        assertEquals(Direction.UP_RIGHT, rules.throwIn(Direction.RIGHT, D3Result(1)))
        assertEquals(Direction.RIGHT, rules.throwIn(Direction.RIGHT, D3Result(2)))
        assertEquals(Direction.DOWN_RIGHT, rules.throwIn(Direction.RIGHT, D3Result(3)))
        assertEquals(Direction.UP_LEFT, rules.throwIn(Direction.UP, D3Result(1)))
        assertEquals(Direction.UP_LEFT, rules.throwIn(Direction.LEFT, D3Result(3)))
    }

    @Test
    fun agilityTestsIgnoreModifiersOnNaturalOneAndSix() {
        // A natural 6 passes even with -3 and a natural 1 fails even with +3. Otherwise the
        // modified roll decides: for this position a modified 3 passes (2+1) and a modified 2
        // fails (3-1).
        val p = player(3)
        assertTrue(testAgainstAgility(p, D6Result(6), listOf(SimpleDiceModifier(-3, "x"))))
        assertFalse(testAgainstAgility(p, D6Result(1), listOf(SimpleDiceModifier(3, "x"))))
        assertTrue(testAgainstAgility(p, D6Result(2), listOf(SimpleDiceModifier(1, "x"))))
        assertFalse(testAgainstAgility(p, D6Result(3), listOf(SimpleDiceModifier(-1, "x"))))
    }
}
