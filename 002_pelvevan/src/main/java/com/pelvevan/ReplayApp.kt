/*
 * Builds the replay window's content. One MenuViewModel is kept across recompositions, a Voyager
 * Navigator opens at ReplayScreen, and the navigator is handed to the view model before the
 * current screen is drawn.
 */
package com.pelvevan

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.ReplayScreen

/**
 * The replay window's content: the Replay page, then the game it opens.
 */
@Composable
fun ReplayApp() {
    val menuViewModel = remember { MenuViewModel("") }
    MaterialTheme {
        Navigator(ReplayScreen(menuViewModel)) { navigator ->
            menuViewModel.navigator = navigator
            CurrentScreen()
        }
    }
}
