/*
 * Drives the joining coach's three pages from the page index in P2PJoinScreenModel. Page 0
 * collects the address, port and name; its done callback moves to page 1. Page 1 chooses the team,
 * and confirming calls userAcceptedTeam, which moves to page 2 and joins in the screen model's
 * scope. Page 2 shows the two teams the adapter reports. Accepting opens the game screen, and
 * declining closes the connection and goes back. Adapter errors show above whichever page is
 * current.
 */
package com.pelvevan.ui.menu.p2p

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import cafe.adriel.voyager.core.screen.Screen
import com.almerex.generated.SettingsKeys
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.AlmerexScreenModel
import com.pelvevan.ui.menu.MenuScreenWithTitle
import com.pelvevan.ui.menu.p2p.host.SetupGameModel
import com.pelvevan.ui.menu.p2p.host.SetupGamePage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The other coach's way to a P2P game: the host's address and the coach's name, the team, then
 * the two teams to start the game with once the server runs it.
 */
class P2PJoinScreenModel(val menuViewModel: MenuViewModel) : AlmerexScreenModel {
    val currentPage = MutableStateFlow(0)
    /**
     * The adapter's message and send loops run in screenModelScope, so they stop when that scope
     * is cancelled. onDispose also closes the client.
     */
    val networkAdapter = P2PNetworkAdapter(screenModelScope)
    val setupGameModel = SetupGameModel(SettingsKeys.ALMEREX_DEFAULT_CLIENT_COACH_NAME, isHost = false) { currentPage.value = 1 }
    val selectTeamModel = SelectP2PTeamModel()

    /** Joins the host's game with the chosen team. */
    fun userAcceptedTeam() {
        // With no team chosen nothing happens, and the page stays at 1.
        val team = selectTeamModel.selectedTeam() ?: return
        // The page changes before the join finishes, so page 2 shows even if joining fails; the
        // failure surfaces only as the error text.
        currentPage.value = 2
        screenModelScope.launch {
            try {
                // The port is parsed with toInt, so a non-numeric port throws here. The catch
                // below turns that into the error message like any connection failure.
                networkAdapter.join(setupGameModel.address.value, setupGameModel.port.value.toInt(), setupGameModel.coachName.value, team)
            } catch (e: Exception) {
                networkAdapter.error.value = "Could not join ${setupGameModel.address.value}:${setupGameModel.port.value}: ${e.message}"
            }
        }
    }

    /**
     * On accept, openGameScreen pushes nothing while the adapter has no game yet, so accepting
     * before the server runs the game has no effect.
     */
    fun userAcceptGame(accepted: Boolean) {
        if (accepted) {
            networkAdapter.openGameScreen(menuViewModel)
        } else {
            networkAdapter.close()
            menuViewModel.backToLastScreen()
        }
    }

    override fun onDispose() {
        networkAdapter.close()
    }
}

class P2PJoinScreen(private val menuViewModel: MenuViewModel) : Screen {
    @Composable
    override fun Content() {
        val viewModel = rememberScreenModel { P2PJoinScreenModel(menuViewModel) }
        val page by viewModel.currentPage.collectAsState()
        // Includes messages the adapter sets itself, such as a coach leaving or a server error, as
        // well as the join failure set above.
        val error by viewModel.networkAdapter.error.collectAsState()
        MenuScreenWithTitle(menuViewModel, "Join Game", pageImage = {}) {
            Column(Modifier.padding(16.dp).fillMaxSize()) {
                // Above the page, whose column fills the rest of the height.
                error?.let { Text(it, color = AlmerexTheme.rulebookRed) }
                // Any index above 1 shows the start page.
                when (page) {
                    0 -> SetupGamePage(viewModel.setupGameModel, Modifier)
                    1 -> SelectP2PTeamScreen(viewModel.selectTeamModel.componentModel, isHost = false, confirmTitle = "Join Game", onNext = viewModel::userAcceptedTeam)
                    else -> StartP2PGamePage(
                        viewModel.networkAdapter.homeTeam, viewModel.networkAdapter.awayTeam, viewModel::userAcceptGame,
                        isContinuingGame = false, isServerShuttingDown = false,
                    )
                }
            }
        }
    }
}
