package com.pelvevan.ui.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import com.pelvevan.ui.game.view.MenuBox
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.fumbbl.FumbblScreen
import com.pelvevan.ui.utils.jdp

/**
 * The first screen: one entry per kind of game and the settings. An entry whose screen is not in
 * the client yet shows disabled.
 */
class MainMenuScreen(private val menuViewModel: MenuViewModel) : Screen {
    @Composable
    override fun Content() {
        MenuScreenWithTitle(menuViewModel, "PelveVan", pageImage = {}) {
            Column(
                modifier = Modifier.fillMaxSize().padding(48.jdp),
                verticalArrangement = Arrangement.spacedBy(32.jdp, Alignment.CenterVertically),
            ) {
                val rowModifier = Modifier.fillMaxWidth().weight(1f)
                Row(rowModifier, horizontalArrangement = Arrangement.spacedBy(32.jdp, Alignment.CenterHorizontally)) {
                    MenuBox("Hotseat", onClick = {}, enabled = false)
                    MenuBox("P2P", onClick = {}, enabled = false)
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
