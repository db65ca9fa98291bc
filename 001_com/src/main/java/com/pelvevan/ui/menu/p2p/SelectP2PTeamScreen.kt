/*
 * Composable screen that stacks the shared team selector above a row of action buttons, all driven
 * by one SelectTeamComponentModel. It reads the selected team from the model's state flow. The
 * three import buttons only flip dialog flags on the model, and the confirm button passes control
 * back through onNext.
 */
package com.pelvevan.ui.menu.p2p

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevan.ui.game.view.utils.AlmerexButton
import com.pelvevan.ui.menu.components.teamselector.SelectTeamComponent
import com.pelvevan.ui.menu.components.teamselector.SelectTeamComponentModel

/**
 * Allow the user to select team by
 * - Use one of the existing teams
 * - Load team from filesystem
 * - Import team from Fumbbl
 * - Import team from TourPlay
 */
@Composable
fun SelectP2PTeamScreen(
    viewModel: SelectTeamComponentModel,
    isHost: Boolean,
    confirmTitle: String,
    onNext: () -> Unit
) {
    val unavailableTeam by viewModel.unavailableTeam.collectAsState()
    val availableTeams by viewModel.availableTeams.collectAsState()
    // A null selection keeps the confirm button disabled, so onNext can only run once some team is
    // chosen.
    val selectedTeam by viewModel.selectedTeam.collectAsState()
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // weight(1f) gives the selector all the vertical space left after the button row is
        // measured, so the buttons always stay visible at the bottom.
        Box(Modifier.weight(1f).fillMaxSize()) {
            SelectTeamComponent(viewModel, modifier = Modifier.fillMaxSize())
        }
        Row(Modifier.fillMaxWidth()) {
            // The leading inset depends on role: 40 dp when hosting, 60 dp otherwise.
            Spacer(Modifier.width(if (isHost) {
                40.dp
            } else {
                60.dp
            }))
            // Each click inverts the current flag rather than setting it to true, so a second
            // click while it is already true sets it back to false.
            AlmerexButton(text = "Load from file", onClick = { viewModel.showLoadTeamFromFileDialog.value = !viewModel.showLoadTeamFromFileDialog.value })
            Spacer(Modifier.width(16.dp))
            AlmerexButton(text = "Import from FUMBBL", onClick = { viewModel.showImportFumbblTeamDialog.value = !viewModel.showImportFumbblTeamDialog.value })
            Spacer(Modifier.width(16.dp))
            AlmerexButton(text = "Import from TourPlay", onClick = { viewModel.showImportTourPlayTeamDialog.value = !viewModel.showImportTourPlayTeamDialog.value })
            // This weighted spacer takes up the remaining width, pushing the confirm button to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // The caller's title is shown uppercased, for example "next" becomes "NEXT".
            AlmerexButton(
                confirmTitle.uppercase(),
                onClick = onNext,
                enabled = selectedTeam != null,
            )
        }
    }
}
