package com.pelvevan.ui.menu.challenges

import androidx.compose.runtime.Composable

import cafe.adriel.voyager.core.screen.Screen

import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.AlmerexScreen

/**
 * Both view models come from the caller; this screen only renders them inside AlmerexScreen.
 */
class ChallengesListScreen(
    private val menuViewModel: MenuViewModel,
    private val viewModel: ChallengesListScreenModel,
) : Screen {
    @Composable
    override fun Content() {
        AlmerexScreen(menuViewModel) {
            ChallengesListContent(menuViewModel, viewModel)
        }
    }
}
