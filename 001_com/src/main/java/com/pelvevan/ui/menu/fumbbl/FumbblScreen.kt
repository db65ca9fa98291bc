/*
 * Holds a single flag for the FUMBBL menu: whether the replay dialog is visible. Only
 * openReplayDialog writes it, and it is handed out as a read-only StateFlow. The screen keeps one
 * model across recompositions and lays out two status rows and a "Load Replay" button. The button
 * sets the flag, and LoadReplayDialog receives the model.
 */
package com.pelvevan.ui.menu.fumbbl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.pelvevan.ui.game.view.utils.AlmerexButton
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.AlmerexScreenModel
import com.pelvevan.ui.menu.MenuScreenWithTitle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The FUMBBL menu: whether its replay dialog shows.
 */
class FumbblScreenModel(val menuViewModel: MenuViewModel) : AlmerexScreenModel {
    /**
     * Kept private so that callers can only read the flag through isReplayDialogVisible.
     */
    private val replayDialogVisible = MutableStateFlow(false)

    fun isReplayDialogVisible(): StateFlow<Boolean> = replayDialogVisible

    /**
     * One setter covers both directions: true opens the dialog and false closes it.
     */
    fun openReplayDialog(show: Boolean) {
        replayDialogVisible.value = show
    }
}

/**
 * The FUMBBL menu: the status rows of the games and the replay dialog.
 */
class FumbblScreen(private val menuViewModel: MenuViewModel) : Screen {
    @Composable
    override fun Content() {
        // Voyager keeps this model for the screen's lifetime, so the flag survives recomposition.
        val viewModel = rememberScreenModel { FumbblScreenModel(menuViewModel) }
        MenuScreenWithTitle(menuViewModel, "FUMBBL", pageImage = {}) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(48.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A row's score box fills the height it is given: each row gets the height of its logos.
                Column(Modifier.height(110.dp)) { GameStatusRowType2() }
                // Both rows get the same fixed height.
                Column(Modifier.height(110.dp)) { GameStatusRowType4() }
                AlmerexButton("Load Replay", onClick = { viewModel.openReplayDialog(show = true) })
            }
            // Composed after the column, and handed the same model whose flag the button sets.
            LoadReplayDialog(viewModel)
        }
    }
}
