/*
 * Shows the team list of a SelectTeamComponentModel and acts on its dialog flags. Each state flow
 * is collected, so any change to the list, the choice, the other coach's team or a flag redraws
 * the list. The two import dialogs show while their flags are true and hand what they import to
 * addTeam. The load flag starts an effect that opens the file dialog and then clears the flag.
 * Rows are matched to the chosen and the taken team by team id, not by object.
 */
package com.pelvevan.ui.menu.components.teamselector

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.menu.components.ImportTeamFromFumbblDialog
import com.pelvevan.ui.menu.components.ImportTeamFromTourPlayDialog

/**
 * The teams to choose from, one row each: the chosen one highlighted, the other coach's greyed
 * out. Asking for the team file dialog opens it; a file the engine refuses shows its message.
 */
@Composable
fun SelectTeamComponent(viewModel: SelectTeamComponentModel, modifier: Modifier = Modifier) {
    val teams by viewModel.availableTeams.collectAsState()
    val selected by viewModel.selectedTeam.collectAsState()
    val unavailable by viewModel.unavailableTeam.collectAsState()
    val showLoadDialog by viewModel.showLoadTeamFromFileDialog.collectAsState()
    val fileError by viewModel.loadFileModel.fileError.collectAsState()
    val showFumbblDialog by viewModel.showImportFumbblTeamDialog.collectAsState()
    val showTourPlayDialog by viewModel.showImportTourPlayTeamDialog.collectAsState()
    // Closing a dialog only clears its flag. An imported team goes through addTeam, which drops
    // any listed team with the same id, adds the new one at the end and selects it.
    if (showFumbblDialog) ImportTeamFromFumbblDialog({ viewModel.showImportFumbblTeamDialog.value = false }, viewModel::addTeam)
    if (showTourPlayDialog) ImportTeamFromTourPlayDialog({ viewModel.showImportTourPlayTeamDialog.value = false }, viewModel::addTeam)
    // The effect restarts only when the flag changes. Clearing it after the dialog closes lets the
    // next request to true restart it. Without that, a second "Load from file" would set true onto
    // true and open nothing.
    LaunchedEffect(showLoadDialog) {
        if (showLoadDialog) {
            viewModel.loadFileModel.openFileDialog()
            viewModel.showLoadTeamFromFileDialog.value = false
        }
    }
    Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // For example, if the other coach holds the team with id X, the row with id X gets " -
        // taken" and its click is turned off. selectTeam also refuses that team.
        teams.forEach { team ->
            val taken = team.file.team.id == unavailable?.file?.team?.id
            val isSelected = team.file.team.id == selected?.file?.team?.id
            Text(
                "${team.name} (${team.file.roster.name})" + if (taken) " - taken" else "",
                modifier = Modifier.width(600.dp)
                    .background(if (isSelected) AlmerexTheme.rulebookBlue else AlmerexTheme.rulebookPaperMediumDark)
                    .clickable(enabled = !taken) { viewModel.selectTeam(team) }
                    .padding(12.dp),
                color = when {
                    // The selected case is tested first, so a row that is both selected and taken
                    // is drawn as selected.
                    isSelected -> AlmerexTheme.white
                    taken -> AlmerexTheme.rulebookDisabled
                    else -> AlmerexTheme.contentTextColor
                },
                fontSize = 18.sp,
            )
        }
        // The message stays until the next file is loaded; a successful load sets fileError back
        // to null.
        fileError?.let { Text(it, Modifier.width(600.dp).fillMaxWidth(), color = AlmerexTheme.rulebookRed) }
    }
}
