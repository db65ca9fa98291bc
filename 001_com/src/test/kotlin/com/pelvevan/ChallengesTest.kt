/*
 * Plays challenges through ChallengesListScreenModel: one ended at once by EndTurn, and one whose
 * goal is met by a two-dice block. The test waits for the model's coroutine to record the score,
 * then toggles the favourite. It then builds a fresh model over the same home folder and checks
 * that the score, the favourite and the unsolved challenge are all read back.
 */
package com.pelvevan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import cafe.adriel.voyager.core.annotation.InternalVoyagerApi
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.NavigatorDisposeBehavior
import com.pelvevan.engine.actions.DBlockResult
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.EndTurn
import com.pelvevan.engine.actions.PlayerActionSelected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.challenge.ChallengeScore
import com.pelvevan.engine.challenge.GoalStatus
import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.rules.common.actions.PlayerStandardActionType
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.GameScreen
import com.pelvevan.ui.menu.MainMenuScreen
import com.pelvevan.ui.menu.challenges.ChallengesListScreenModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ChallengesTest {
    init {
        // A new folder each run: the user state of an earlier run is not read again.
        System.setProperty("pelvevan.home", Files.createTempDirectory(Path.of("target"), "pelvevan-home").toString())
    }

    /**
     * Finds a player by shirt number; first throws if the team has no such number.
     */
    private fun Team.no(no: Int) = players.first { it.number == PlayerNo(no) }

    @Test
    fun `a challenge opens at its start position on the game screen, a met goal ends it with a score, and score and favourite are read again after a restart`() {
        val model = ChallengesListScreenModel(MenuViewModel(""))
        val row = model.rows.value.first { it.data.id.value == "ogre-two-dice" }
        assertFalse(row.userState.isSolved())

        // Ending the turn at once ends this challenge without meeting its goal.
        val failed = model.openChallenge(navigator(), model.rows.value.first { it.data.id.value == "line-two-dice" })
        failed.controller.handleAction(EndTurn)
        assertTrue(failed.isOver)

        val navigator = navigator()
        val played = model.openChallenge(navigator, row)
        // openChallenge pushes a GameScreen onto the navigator it is given.
        assertIs<GameScreen>(navigator.lastItem)
        val game = played.game
        // Player 5 blocks opponent 7, and the two block dice are given fixed results; this
        // sequence meets the challenge's goal.
        listOf(
            PlayerSelected(game.homeTeam.no(5)), PlayerActionSelected(PlayerStandardActionType.BLOCK), PlayerSelected(game.awayTeam.no(7)),
            DiceRollResults(DBlockResult(6), DBlockResult(2)),
        ).forEach { played.controller.handleAction(it) }
        // The score is recorded by the screen model's coroutine, which reads the game's steps in its
        // own time: the test waits for the rows that hold it.
        runBlocking { withTimeout(60_000) { model.rows.first { rows -> rows.first { it.data.id == row.data.id }.score != null } } }
        assertEquals(GoalStatus.COMPLETED, played.challenge.status)
        assertEquals(GoalStatus.IN_PROGRESS, failed.challenge.status)
        // Flips the favourite relative to the state read before the game.
        model.toggleFavorite(row.data.id, !row.userState.favorite)

        // A new model reads the user state saved in the temporary home folder, as it would after a
        // restart.
        val restarted = ChallengesListScreenModel(MenuViewModel("")).rows.value
        // The recorded score is completion only.
        assertEquals(ChallengeScore.CompletionOnly, restarted.first { it.data.id == row.data.id }.score)
        assertTrue(restarted.first { it.data.id == row.data.id }.userState.favorite)
        // The failed challenge left no solved state behind.
        assertFalse(restarted.first { it.data.id == failed.challenge.id }.userState.isSolved())
    }

    /**
     * A navigator that starts on the main menu, with a state holder that keeps nothing; this is
     * enough for openChallenge to push screens without a window.
     */
    @OptIn(InternalVoyagerApi::class)
    private fun navigator() = Navigator(listOf(MainMenuScreen(MenuViewModel(""))), "challenges", object : SaveableStateHolder {
        @Composable
        override fun SaveableStateProvider(key: Any, content: @Composable () -> Unit) = content()
        override fun removeState(key: Any) {}
    }, NavigatorDisposeBehavior())
}
