package com.pelvevan.ui.menu.p2p.host

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import cafe.adriel.voyager.core.screen.Screen
import com.almerex.generated.SettingsKeys
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.AlmerexScreenModel
import com.pelvevan.ui.menu.MenuScreenWithTitle
import com.pelvevan.ui.menu.p2p.P2PNetworkAdapter
import com.pelvevan.ui.menu.p2p.SelectP2PTeamModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The host's way to a P2P game, one page each: the set-up (coach name, port), the team, the
 * server waiting for the other coach, and the two teams to start the game with.
 */
class P2PHostScreenModel(val menuViewModel: MenuViewModel) : AlmerexScreenModel {
    val totalPages = 4
    val currentPage = MutableStateFlow(0)
    private val serverShuttingDown = MutableStateFlow(false)
    val networkAdapter = P2PNetworkAdapter(screenModelScope)
    val isContinuingGame = false

    /** The port the server listens on, once it runs. */
    val serverPort = MutableStateFlow<Int?>(null)
    val setupGameModel = SetupGameModel(SettingsKeys.ALMEREX_DEFAULT_HOST_COACH_NAME, isHost = true) { currentPage.value = 1 }
    val selectTeamModel = SelectP2PTeamModel()

    init {
        screenModelScope.launch {
            networkAdapter.isGameRunning.first { it }
            currentPage.value = 3
        }
    }

    fun isServerShuttingDown(): StateFlow<Boolean> = serverShuttingDown

    /** Starts the server with the chosen team and waits for the other coach. */
    fun userAcceptedTeam() {
        val team = selectTeamModel.selectedTeam() ?: return
        currentPage.value = 2
        screenModelScope.launch {
            try {
                serverPort.value = networkAdapter.host(setupGameModel.port.value.toInt(), setupGameModel.coachName.value, team)
            } catch (e: Exception) {
                networkAdapter.error.value = "The server could not start: ${e.message}"
            }
        }
    }

    /** Starts the game on the game screen, or closes the server and leaves. */
    fun userAcceptGame(accepted: Boolean) {
        if (accepted) {
            networkAdapter.openGameScreen(menuViewModel)
        } else {
            serverShuttingDown.value = true
            networkAdapter.close()
            menuViewModel.backToLastScreen()
        }
    }

    override fun onDispose() {
        networkAdapter.close()
    }
}

/**
 * Hosting a P2P game: the pages of [PageContent].
 */
class P2PHostScreen(private val menuViewModel: MenuViewModel) : Screen {
    @Composable
    override fun Content() {
        val viewModel = rememberScreenModel { P2PHostScreenModel(menuViewModel) }
        MenuScreenWithTitle(menuViewModel, "Host Game", pageImage = {}) {
            PageContent(viewModel)
        }
    }
}
