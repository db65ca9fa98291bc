/*
 * Drives the engine through a Table and checks the animation queue by comparing its pending list
 * after each step. The first test skips the set-up, starts the root procedure and feeds the fan
 * factor dice. The second test throws a quick pass from a carried ball, then on a fresh table
 * moves a ball carrier one square from the far edge to score.
 */
package com.pelvevan.ui.game.animations

import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerActionSelected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.bb2025.procedures.actions.pass.PassStep
import com.pelvevan.engine.commands.SetBallCarried
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.commands.context.AddContext
import com.pelvevan.engine.common.context.PassContext
import com.pelvevan.engine.common.procedures.TeamTurn
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.actions.PlayerStandardActionType
import com.pelvevan.engine.rules.common.tables.PassRange
import com.pelvevan.ui.game.Table
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

/**
 * The game events that start an animation: the start of a game, the fan factor roll, a pass and a
 * touchdown.
 */
class AnimationQueueTest {
    @Test
    fun theGameStartsWithTheLogoAndThePreGameShowsTheFans() {
        val t = Table(setUp = false)
        t.start(t.rules.rootProcedure)
        t.give(DiceRollResults(D3Result(2), D3Result(3)))
        // Destructuring needs at least two pending entries, and the logo comes before the fan
        // factor result.
        val (logo, fans) = t.animations.pending
        assertIs<LogoAnimation>(logo)
        assertIs<FanFactorResultAnimation>(fans)
        // The totals are held as text, so the teams' fan factors are turned into strings before
        // comparing.
        assertEquals("${t.game.homeTeam.fanFactor}" to "${t.game.awayTeam.fanFactor}", fans.totalHomeFans to fans.totalAwayFans)
        // Finishing the head animation drops the logo and leaves only the fan animation.
        t.animations.notifyAnimationFinished()
        assertEquals(listOf(fans), t.animations.pending)
    }

    @Test
    fun aPassFliesFromTheThrowerAndATouchdownShootsConfetti() {
        val t = Table()
        val thrower = t.home(3)
        val from = thrower.coordinates
        // Two squares toward lower x on the thrower's row, the pass the QUICK_PASS context
        // describes.
        val target = PitchCoordinate(from.x - 2, from.y)
        t.start(PassStep, SetBallCarried(t.game.ball, thrower), AddContext(PassContext(thrower, target, PassRange.QUICK_PASS)))
        t.give(D6Result(6))
        // The expected PassAnimation is built with the queue itself, because the queue is one of
        // its constructor arguments.
        assertEquals(listOf(PassAnimation(from, target, t.animations)), t.animations.pending)

        // A second Table, so the pass's animation cannot stay pending during the touchdown check.
        val u = Table()
        val scorer = u.home(3)
        // Starting on fieldWidth - 2 in row 0, the move to edge.x + 1 ends on fieldWidth - 1, the
        // last column when columns count from zero.
        val edge = PitchCoordinate(u.rules.fieldWidth - 2, 0)
        u.start(TeamTurn, SetPlayerLocation(scorer, edge), SetBallCarried(u.game.ball, scorer))
        u.give(PlayerSelected(scorer), PlayerActionSelected(PlayerStandardActionType.MOVE), PitchSquareSelected(edge.x + 1, 0))
        // homeTeamScored is true because the scorer is the home team's number 3.
        assertEquals(listOf(ConfettiAnimation(homeTeamScored = true)), u.animations.pending)
    }
}
