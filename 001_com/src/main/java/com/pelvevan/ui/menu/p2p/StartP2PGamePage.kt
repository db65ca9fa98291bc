/*
 * Shows the last page before a P2P game: the home and away teams side by side, each read from its
 * own StateFlow, with buttons to leave or to start. Both buttons report through onUserAccept, with
 * false for Leave and true for start. The start button stays disabled until both flows hold a
 * team. While the server is shutting down, a notice replaces the buttons, so no choice can be
 * sent.
 */
package com.pelvevan.ui.menu.p2p

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevan.engine.model.Team
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.view.utils.AlmerexButton
import kotlinx.coroutines.flow.StateFlow

/**
 * Both coaches have chosen their team: the two teams face each other and the coach starts the game
 * or leaves it.
 */
@Composable
fun StartP2PGamePage(
    homeTeamSetup: StateFlow<Team?>,
    awayTeamSetup: StateFlow<Team?>,
    onUserAccept: (Boolean) -> Unit,
    isContinuingGame: Boolean,
    isServerShuttingDown: Boolean,
) {
    // Collected as state, so the page recomposes when the other coach's team arrives; null means
    // no team yet.
    val home by homeTeamSetup.collectAsState()
    val away by awayTeamSetup.collectAsState()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(32.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.spacedBy(48.dp), verticalAlignment = Alignment.CenterVertically) {
            TeamSummary(home, AlmerexTheme.homeTeamColor)
            Text("VS", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = AlmerexTheme.contentTextColor)
            TeamSummary(away, AlmerexTheme.awayTeamColor)
        }
        // During shutdown no buttons are drawn, so onUserAccept cannot be called again while the
        // server closes.
        if (isServerShuttingDown) {
            Text("The game is closing", color = AlmerexTheme.rulebookRed)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                AlmerexButton("Leave", onClick = { onUserAccept(false) })
                // Enabled only when both teams are non-null; isContinuingGame changes only the
                // label, and onUserAccept(true) is sent either way.
                AlmerexButton(if (isContinuingGame) "Continue game" else "Start game", onClick = { onUserAccept(true) }, enabled = home != null && away != null)
            }
        }
    }
}

/**
 * A team's name in its side's colour, with its roster and coach below; a null team shows only "…".
 */
@Composable
private fun TeamSummary(team: Team?, color: androidx.compose.ui.graphics.Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(team?.name ?: "…", color = color, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (team != null) {
            Text(team.roster.name, color = AlmerexTheme.contentTextColor)
            // The count is the size of the team's player list; for example, 11 players gives
            // "Coach <name>, 11 players".
            Text("Coach ${team.coach.name}, ${team.players.size} players", color = AlmerexTheme.contentTextColor)
        }
    }
}
