/*
 * Renders the host side of a peer-to-peer game setup as a four-page wizard, along with shared card
 * and header layout helpers. PageContent collects the model's current page and server-shutdown
 * flag as state and uses them to drive a pager. Users cannot swipe the pager, so pages change
 * through the model's currentPage. Each page passes work to a sub-model of P2PHostScreenModel or
 * to its network adapter's team setups. SettingsCard and BoxHeader frame titled sections, in the
 * theme's red by default.
 */
package com.pelvevan.ui.menu.p2p.host

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.view.utils.TitleBorder
import com.pelvevan.ui.menu.p2p.SelectP2PTeamScreen
import com.pelvevan.ui.menu.p2p.StartP2PGamePage

@Composable
fun PageContent(viewModel: P2PHostScreenModel) {
    val currentPage by viewModel.currentPage.collectAsState()
    val serverShuttingDown by viewModel.isServerShuttingDown().collectAsState()
    // The page count is read lazily from totalPages, but the when below only handles pages 0 to 3,
    // so any higher index renders an empty page.
    val pagerState = rememberPagerState(pageCount = { viewModel.totalPages })

    // Keep the pager in sync with the page selected by the model
    LaunchedEffect(currentPage) {
        pagerState.animateScrollToPage(currentPage)
    }

    Column(
        modifier = Modifier.padding(16.dp).fillMaxSize()
    ) {
        // A beyondViewportPageCount of 5 keeps off-screen pages composed, so their remembered
        // state survives while the wizard moves between steps. userScrollEnabled false stops users
        // swiping away from the model's step.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().weight(1f),
            beyondViewportPageCount = 5,
            userScrollEnabled = false,
        ) { page ->
            when (page) {
                0 -> {
                    SetupGamePage(viewModel.setupGameModel, Modifier)
                }
                1 -> {
                    SelectP2PTeamScreen(
                        viewModel = viewModel.selectTeamModel.componentModel,
                        isHost = true,
                        confirmTitle = "Start Server",
                        onNext = viewModel::userAcceptedTeam
                    )
                }
                2 -> {
                    WaitForOpponentPage(viewModel)
                }
                3 -> {
                    StartP2PGamePage(
                        homeTeamSetup = viewModel.networkAdapter.homeTeam,
                        awayTeamSetup = viewModel.networkAdapter.awayTeam,
                        onUserAccept = remember(viewModel) {
                            { userAcceptedGame: Boolean ->
                                viewModel.userAcceptGame(userAcceptedGame)
                            }
                        },
                        isContinuingGame = viewModel.isContinuingGame,
                        isServerShuttingDown = serverShuttingDown,
                    )
                }
            }
        }
    }
}

@Composable
fun SettingsCard(
    title: String,
    width: Dp,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .then(if (width.isSpecified) Modifier.width(width) else Modifier.fillMaxWidth())
            .padding(bottom = 8.dp)
    ) {
        Column(modifier = Modifier.wrapContentSize()) {
            BoxHeader(text = title)
            Spacer(Modifier.height(16.dp))
            content()
        }
    }
}

@Composable
fun ColumnScope.BoxHeader(
    text: String,
    color: Color = AlmerexTheme.rulebookRed,
    topPadding: Dp = 0.dp,
    bottomPadding: Dp = 0.dp
) {
    // Padding spacers are added only for positive values, so zero or negative padding adds
    // nothing.
    if (topPadding > 0.dp) {
        Spacer(Modifier.height(topPadding))
    }
    // Drawing TitleBorder above and below frames the 36 dp title row in the same color as the
    // text.
    TitleBorder(color)
    Box(Modifier.height(36.dp).fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
        // The title is always upper-cased, so "settings" shows as "SETTINGS".
        Text(text.uppercase(), modifier = Modifier.padding(bottom = 2.dp), color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
    TitleBorder(color)
    if (bottomPadding > 0.dp) {
        Spacer(Modifier.height(bottomPadding))
    }
}
