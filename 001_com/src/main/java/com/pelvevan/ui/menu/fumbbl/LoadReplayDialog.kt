/*
 * Shows a placeholder Load Replay dialog only while the view model's replay-dialog state is true;
 * closing it calls openReplayDialog with show set to false.
 */
package com.pelvevan.ui.menu.fumbbl

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.pelvevan.ui.menu.components.NotImplementYetDialog

@Composable
fun LoadReplayDialog(
    viewModel: FumbblScreenModel,
) {
    val showDialog by viewModel.isReplayDialogVisible().collectAsState()
    if (!showDialog) return

    // The close lambda is remembered per view model, so recompositions pass the same callback
    // instance unless the view model changes.
    NotImplementYetDialog(
        title = "Load Replay",
        onClose = remember(viewModel) { { viewModel.openReplayDialog(show = false) }}
    )
}
