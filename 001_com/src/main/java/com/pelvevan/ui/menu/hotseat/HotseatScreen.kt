/*
 * Lays out the Hotseat page over a HotseatScreenModel. A tab row selects one of four contents by
 * an index held in composition state. The home and away tabs share one layout and are bound to
 * that side's coach and team models. Tab 2 shows the inducements, and every other index shows both
 * chosen teams. A "Start Game" button below all tabs is enabled from isSetupValid and passes the
 * navigator to startGame.
 */
package com.pelvevan.ui.menu.hotseat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.view.utils.AlmerexButton
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.MenuScreenWithTitle
import com.pelvevan.ui.menu.components.coach.CoachSetupComponent
import com.pelvevan.ui.menu.components.setup.InducementsSetupComponent
import com.pelvevan.ui.menu.components.starting.StartGameComponent
import com.pelvevan.ui.menu.components.teamselector.SelectTeamComponent

/**
 * The Hotseat page: a tab per team (its coach and its team), the inducements of the game and the
 * start tab with both teams.
 */
class HotseatScreen(private val menuViewModel: MenuViewModel) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val model = rememberScreenModel { HotseatScreenModel(menuViewModel) }
        // isSetupValid is a plain Flow with no current value, so the button starts disabled. It
        // turns on once the combine emits true, which happens when both teams are selected.
        val isSetupValid by model.isSetupValid.collectAsState(false)
        // The tab index lives in remember, not in the screen model; team and coach choices live in
        // the model.
        var tab by remember { mutableIntStateOf(0) }
        MenuScreenWithTitle(menuViewModel, "Hotseat", pageImage = {}) {
            Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                PrimaryTabRow(tab, Modifier.fillMaxWidth(), containerColor = Color.Transparent) {
                    // Titles are matched to content by position: 0 home, 1 away, 2 inducements, 3
                    // start. Reordering this list means changing the when below to match.
                    listOf("Home Team", "Away Team", "Inducements", "Start").forEachIndexed { index, title ->
                        Tab(tab == index, onClick = { tab = index }, text = { Text(title.uppercase(), color = AlmerexTheme.contentTextColor) })
                    }
                }
                Spacer(Modifier.height(8.dp))
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (tab) {
                        0, 1 -> {
                            // The button at the end of this column sets the load flag on this
                            // tab's model only. SelectTeamComponent then opens the file dialog for
                            // that side.
                            val teamModel = if (tab == 0) model.homeTeamModel else model.awayTeamModel
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CoachSetupComponent(if (tab == 0) model.homeCoachModel else model.awayCoachModel)
                                // The weight gives the list whatever height remains between the
                                // coach setup and the load button.
                                Box(Modifier.weight(1f).fillMaxWidth()) { SelectTeamComponent(teamModel, Modifier.fillMaxSize()) }
                                AlmerexButton("Load from file", onClick = { teamModel.showLoadTeamFromFileDialog.value = true })
                            }
                        }
                        2 -> InducementsSetupComponent(model.inducementsModel)
                        else -> Column { StartGameComponent(model.homeTeam, model.awayTeam) }
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // startGame also returns early if either side has no team, so the button's
                    // enabled state is not the only guard.
                    AlmerexButton("Start Game", onClick = { model.startGame(navigator) }, enabled = isSetupValid)
                }
            }
        }
    }
}
