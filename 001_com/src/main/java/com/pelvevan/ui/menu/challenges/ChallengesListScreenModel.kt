package com.pelvevan.ui.menu.challenges

import cafe.adriel.voyager.core.model.screenModelScope
import cafe.adriel.voyager.navigator.Navigator
import com.pelvevan.engine.challenge.ChallengeScore
import com.pelvevan.engine.challenge.GoalStatus
import com.pelvevan.engine.model.ChallengeId
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.AlmerexScreenModel
import com.pelvevan.ui.menu.GameScreen
import com.pelvevan.ui.menu.GameScreenModel
import com.pelvevan.ui.menu.challenges.data.ChallengeFile
import com.pelvevan.ui.menu.challenges.data.ChallengeGame
import com.pelvevan.ui.menu.challenges.data.ChallengeRow
import com.pelvevan.ui.menu.challenges.data.ChallengeUserState
import com.pelvevan.ui.menu.hotseat.HotseatScreenModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The shipped challenges with what the coach did with them; opening one starts its game, and a
 * solved one records its score.
 */
class ChallengesListScreenModel(private val menuViewModel: MenuViewModel) : AlmerexScreenModel {
    private val files = ChallengeFile.readAll()
    private val _rows = MutableStateFlow(readRows())
    val rows: StateFlow<List<ChallengeRow>> = _rows

    private fun readRows(): List<ChallengeRow> =
        files.map { ChallengeRow(data = it.challenge(), userState = ChallengeUserState.load(ChallengeId(it.id))) }

    fun toggleFavorite(challengeId: ChallengeId, favorite: Boolean) {
        ChallengeUserState.saveFavorite(challengeId, favorite)
        _rows.value = readRows()
    }

    /**
     * Builds the challenge's start position and shows it on the game screen.
     */
    fun openChallenge(navigator: Navigator, row: ChallengeRow): ChallengeGame {
        val challengeGame = files.first { it.id == row.data.id.value }.start()
        var model: GameScreenModel? = null
        val screen = GameScreen(menuViewModel) {
            GameScreenModel(menuViewModel, challengeGame.controller, HotseatScreenModel.standardSetup()).also { model = it }
        }
        navigator.push(screen)
        // Each new step of the game goes to the challenge's goal, read between the coach's clicks,
        // until the challenge ends or its screen is left.
        var seen = challengeGame.controller.deltas.size
        screenModelScope.launch {
            while (!challengeGame.isOver) {
                delay(100)
                if (screen !in navigator.items) return@launch
                val deltas = challengeGame.controller.deltas
                while (seen < deltas.size) challengeGame.challenge.handleDelta(challengeGame.game, deltas[seen++])
                seen = deltas.size
            }
            onChallengeEnded(challengeGame)
            val solved = challengeGame.challenge.status == GoalStatus.COMPLETED
            model?.message?.value = "Challenge ${if (solved) "solved" else "not solved"}: ${challengeGame.challenge.description}"
        }
        return challengeGame
    }

    /**
     * Called as a challenge's game ends: a met goal is kept as the coach's score.
     */
    fun onChallengeEnded(challengeGame: ChallengeGame) {
        if (challengeGame.challenge.status == GoalStatus.COMPLETED) {
            ChallengeUserState.saveScore(challengeGame.challenge.id, ChallengeScore.CompletionOnly)
        }
        _rows.value = readRows()
    }
}
