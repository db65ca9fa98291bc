package com.pelvevan.ui.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import com.pelvevan.ui.game.view.MenuBox
import com.pelvevan.ui.game.view.SplitMenuBox
import com.pelvevan.ui.game.view.utils.AlmerexButton
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.components.issues.CreateIssueDialogComponent
import com.pelvevan.ui.menu.components.issues.latestCrashFile
import com.pelvevan.ui.menu.fumbbl.FumbblScreen
import com.pelvevan.ui.menu.hotseat.HotseatScreen
import com.pelvevan.ui.menu.p2p.P2PJoinScreen
import com.pelvevan.ui.menu.p2p.host.P2PHostScreen
import com.pelvevan.ui.utils.jdp

/**
 * The first screen: one entry per kind of game and the settings. An entry whose screen is not in
 * the client yet shows disabled. "Report issue" opens the dialog that sends a report with the newest
 * crash file.
 */
class MainMenuScreen(private val menuViewModel: MenuViewModel) : Screen {
    @Composable
    override fun Content() {
        var reportingIssue by remember { mutableStateOf(false) }
        MenuScreenWithTitle(menuViewModel, "PelveVan", pageImage = {
            Box(Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 4.dp)) {
                AlmerexButton("Report issue", onClick = { reportingIssue = true })
            }
            if (reportingIssue) {
                CreateIssueDialogComponent(menuViewModel.clientVersion, remember { latestCrashFile() }) { reportingIssue = false }
            }
        }) {
            Column(
                modifier = Modifier.fillMaxSize().padding(48.jdp),
                verticalArrangement = Arrangement.spacedBy(32.jdp, Alignment.CenterVertically),
            ) {
                val rowModifier = Modifier.fillMaxWidth().weight(1f)
                Row(rowModifier, horizontalArrangement = Arrangement.spacedBy(32.jdp, Alignment.CenterHorizontally)) {
                    MenuBox("Hotseat", onClick = { menuViewModel.navigator?.push(HotseatScreen(menuViewModel)) })
                    SplitMenuBox(
                        "Join P2P Game", onClickTop = { menuViewModel.navigator?.push(P2PJoinScreen(menuViewModel)) },
                        "Host P2P Game", onClickMiddle = { menuViewModel.navigator?.push(P2PHostScreen(menuViewModel)) }, p2pHostAvailable = true,
                    )
                    MenuBox("FUMBBL", onClick = { menuViewModel.navigator?.push(FumbblScreen(menuViewModel)) })
                }
                Row(rowModifier, horizontalArrangement = Arrangement.spacedBy(32.jdp, Alignment.CenterHorizontally)) {
                    MenuBox("Challenges", onClick = {}, enabled = false)
                    MenuBox("Replay", onClick = { menuViewModel.navigator?.push(ReplayScreen(menuViewModel)) })
                    MenuBox("Settings", onClick = { menuViewModel.openSettings(true) })
                }
            }
        }
    }
}
