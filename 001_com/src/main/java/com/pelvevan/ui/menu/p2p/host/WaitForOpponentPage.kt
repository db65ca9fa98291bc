/*
 * Shows the host's waiting state: a progress indicator, the port from serverPort, and any error
 * from the network adapter. Both values are collected as state. The port appears once the server
 * has started, and an error such as a failed start shows beneath it as soon as it is set.
 */
package com.pelvevan.ui.menu.p2p.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.menu.components.AlmerexCircularProgressIndicator

/**
 * The host's server runs: the page tells where the other coach joins, until that coach has chosen
 * a team.
 */
@Composable
fun WaitForOpponentPage(viewModel: P2PHostScreenModel) {
    val port by viewModel.serverPort.collectAsState()
    val error by viewModel.networkAdapter.error.collectAsState()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        AlmerexCircularProgressIndicator(0.25f)
        // Until host returns, the port is null and "…" is shown in its place.
        Text("Waiting for the opponent to join on port ${port ?: "…"}", color = AlmerexTheme.contentTextColor, fontSize = 20.sp)
        error?.let { Text(it, color = AlmerexTheme.rulebookRed) }
    }
}
