/*
 * Builds the replay menu screen: a file picker fills most of the height, and a start button below
 * it is enabled only while the screen model reports a valid setup. The screen model is kept across
 * recompositions by rememberScreenModel and wraps the shared menu view model. The picker edits the
 * model's loadFileModel, and the button passes the navigator to startReplay.
 */
package com.pelvevan.ui.menu

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.pelvevan.ui.game.view.utils.AlmerexButton
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.components.setup.LoadFileComponent

@Composable
fun Screen.ReplayScreenContent(menuViewModel: MenuViewModel) {
    // currentOrThrow throws if no Voyager navigator is provided above this composable.
    val navigator = LocalNavigator.currentOrThrow
    val viewModel: ReplayScreenModel = rememberScreenModel { ReplayScreenModel(menuViewModel) }
    // Collecting as state recomposes the button whenever setup validity changes.
    val isSetupValid by viewModel.isSetupValid.collectAsState()

    MenuScreenWithTitle(
        menuViewModel,
        "Replay",
        pageImage = { },
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // weight(1f) gives the picker all the height left after the button column and spacer.
            Box(modifier = Modifier.weight(1.0f).fillMaxWidth()) {
                LoadFileComponent(
                    viewModel.loadFileModel,
                    title = "Select Game File",
                    hintText = "Game File",
                    iconDescription = "Find Game File"
                )
            }
            // A fixed 600dp width with End alignment places the button at the right edge of a
            // centred 600dp band.
            Column(
                modifier = Modifier.width(600.dp),
                horizontalAlignment = Alignment.End,
            ) {
                AlmerexButton(
                    "Start Replay",
                    onClick = { viewModel.startReplay(navigator) },
                    enabled = isSetupValid
                )
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
