/*
 * Draws a game in progress from the flows of a GameScreenModel: a header with the status and the
 * buttons, then the home sidebar, the pitch and the away sidebar in one row, then a strip for the
 * engine's message or last report. Each click goes to the model, which changes the game and
 * republishes its flows, and the screen only recomposes from them. The pitch carries the action
 * wheel, the animation and the context menu on its squares, while the dice-pool dialog and the
 * player editor sit over everything.
 */
package com.pelvevan.ui.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.PlayerPitchState
import com.pelvevan.engine.model.Team
import com.pelvevan.ui.game.view.PlayerStatsCard
import com.pelvevan.ui.game.view.SidebarEntryState
import kotlinx.coroutines.flow.filter
import com.pelvevan.ui.game.UiGameSnapshot
import com.pelvevan.ui.game.view.ActionWheel
import com.pelvevan.ui.game.view.animation.AnimationLayer
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.view.ContextMenuUiState
import com.pelvevan.ui.game.view.ContextPopupMenu
import com.pelvevan.ui.game.view.DicePoolSelectorDialog
import com.pelvevan.ui.game.view.NoContextMenu
import com.pelvevan.ui.game.view.PlayerEditorCard
import com.pelvevan.ui.game.view.pitch.Pitch
import com.pelvevan.ui.game.view.pitch.almerexSquare
import com.pelvevan.ui.game.view.utils.AlmerexButton
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.game.viewmodel.UiSidebarData

/**
 * A game in progress: the score and whose decision it is over the pitch, the undo and end-of-turn
 * buttons, the engine's last report or refusal under it, the context menu on the pitch and the
 * dice-pool dialog.
 */
class GameScreen(private val menuViewModel: MenuViewModel, private val createModel: () -> GameScreenModel) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel builds the model once for this screen and keeps it across
        // recompositions; building it already installs the undo handler and runs the engine to its
        // first decision.
        val model = rememberScreenModel { createModel() }
        val snapshot by model.uiState.collectAsState()
        val title by model.gameStatusTitle.collectAsState()
        val mode by model.teamActionMode.collectAsState()
        val message by model.message.collectAsState()
        val report by model.lastReport.collectAsState()
        val menu by model.contextMenu.collectAsState()
        val selected by model.selectedPlayerId.collectAsState()
        val dialog by model.dialogsViewModel.dialog.collectAsState()
        // The player whose editor card is open, with null keeping it closed; this state lives in
        // the composition, not in the model.
        var editing by remember { mutableStateOf<Player?>(null) }
        val wheel by model.actionWheelViewModel.observe().collectAsState()
        // remember(model) keeps one flow per model so that collecting does not restart on every
        // recomposition; null is shown until the queue emits.
        val animation by remember(model) { model.animations.observe() }.collectAsState(null)
        AlmerexScreen(menuViewModel) {
            Column(Modifier.fillMaxSize().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(title, color = AlmerexTheme.contentTextColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        // The acting team's name, or null when no team waits for an action, which
                        // drops the whole "to act" part below.
                        val acting = when (mode) {
                            TeamActionMode.HOME_TEAM -> snapshot.homeTeamName
                            TeamActionMode.AWAY_TEAM -> snapshot.awayTeamName
                            TeamActionMode.NONE -> null
                        }
                        // E.g. status "Turn 3", with the home team "Reds" to act by the computer
                        // and no badge, gives "Turn 3 - Reds to act (computer)". The away colour
                        // is used only while the away team acts and the home colour otherwise,
                        // even when no team acts.
                        Text(
                            snapshot.statusText + (acting?.let { " - $it to act" + if (model.isComputerToAct) " (computer)" else "" } ?: "") +
                                if (snapshot.status.centerBadgeEnabled) " - ${snapshot.status.centerBadgeText}" else "",
                            color = if (mode == TeamActionMode.AWAY_TEAM) AlmerexTheme.awayTeamColor else AlmerexTheme.homeTeamColor,
                            fontSize = 16.sp,
                        )
                    }
                    // The card opens on selectedPlayer, which is the acting player, the one picked
                    // for set-up or the one picked last; when that is null, nothing opens.
                    AlmerexButton("Edit Player", onClick = { editing = model.selectedPlayer }, enabled = snapshot.players.isNotEmpty())
                    // Runs the undo handler that the model installed on the menu view model; a
                    // false result, meaning nothing was taken back, is ignored here.
                    AlmerexButton("Undo", onClick = { menuViewModel.undoAction() })
                    // During the kick-off set-up this button ends the set-up instead of the turn;
                    // either button is disabled while no team waits to act.
                    if (model.isSettingUp) {
                        AlmerexButton("End Set-up", onClick = ExitMovePlayersFreelyModeAction(model), enabled = mode != TeamActionMode.NONE)
                    } else {
                        // endTurn deselects the acting player first and then ends the turn, unless
                        // the computer or the remote coach is to act.
                        AlmerexButton("End Turn", onClick = model::endTurn, enabled = mode != TeamActionMode.NONE)
                    }
                }
                Row(Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // selected is passed in so that a new pick, published through selectedPlayerId,
                // rebuilds the sidebar's entry states.
                TeamSidebar(model, model.game.homeTeam, model.sidebar(model.game.homeTeam, selected))
                // The trailing lambda receives the pitch's size, which almerexSquare uses to lay
                // each overlay on one square.
                Pitch(Modifier.weight(1f).fillMaxHeight(), model.pitchViewModel, onSquareClick = model::squareClicked) { size ->
                    wheel?.let { shown ->
                        Box(Modifier.almerexSquare(size, shown.center ?: return@let), contentAlignment = Alignment.Center) {
                            // The box is one square in size and is skipped when the wheel has no
                            // center; unbounded wrapping lets the wheel spread past that square
                            // while staying centred on it.
                            ActionWheel(shown.state, Modifier.wrapContentSize(unbounded = true))
                        }
                    }
                    animation?.let { AnimationLayer(model.pitchViewModel, it.index, it.value) }
                    (menu as? ContextMenuUiState)?.let { state ->
                        Box(Modifier.almerexSquare(size, state.square)) {
                            // Dismissing the menu clears it through the model's flow; a chosen
                            // option acts through the model, which closes the menu itself.
                            ContextPopupMenu({ model.contextMenu.value = NoContextMenu }, state.options)
                        }
                    }
                }
                TeamSidebar(model, model.game.awayTeam, model.sidebar(model.game.awayTeam, selected))
                }
                // An engine refusal, cleared by the next click or action, takes the strip ahead of
                // the last report and shows in red.
                Text(
                    message ?: report,
                    Modifier.fillMaxWidth().background(AlmerexTheme.rulebookPaperMediumDark).padding(8.dp),
                    color = if (message != null) AlmerexTheme.rulebookRed else AlmerexTheme.contentTextColor,
                )
            }
            // The dialog answers through the dialogs view model, which closes it and acts only if
            // its action id still matches the game.
            dialog?.let { DicePoolSelectorDialog(it, model.dialogsViewModel) }
            // On close, the snapshot is rebuilt from the controller so that edits to the player
            // show on the pitch, the sidebars and the card.
            editing?.let { PlayerEditorCard(it, model.controller.rules, model.uiState) { editing = null; model.uiState.value = UiGameSnapshot.of(model.controller) } }
        }
    }
}

/** The sections of a sidebar: where a player is, as his state says. */
private fun sidebarSection(player: Player): String = when (player.state) {
    is PlayerPitchState -> "On the pitch"
    // Any state that is neither on the pitch nor one of these three dogout states counts as a
    // casualty.
    PlayerDogoutState.RESERVE -> "Reserves"
    PlayerDogoutState.KNOCKED_OUT -> "Knocked out"
    PlayerDogoutState.BANNED -> "Sent off"
    else -> "Casualties"
}

/**
 * [team]'s [players] by where they are, each in his entry's state: a click picks him, the pointer
 * over him shows his card, which stands under the list.
 */
@Composable
private fun TeamSidebar(model: GameScreenModel, team: Team, players: UiSidebarData) {
    val color = if (team.isHomeTeam) AlmerexTheme.homeTeamColor else AlmerexTheme.awayTeamColor
    // Only cards of this team's players get through, so each sidebar's card follows a hovered or
    // selected player of its own team; remember builds the filter once per model and team.
    val card = remember(model, team) { model.playerCard.filter { it.model.team == team } }
    Column(Modifier.width(220.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The list scrolls on its own and shares the column's height with the card in the ratio 1
        // to 1.3.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            Text(team.name, Modifier.fillMaxWidth().background(color).padding(4.dp), color = AlmerexTheme.white, fontWeight = FontWeight.Bold)
            // groupBy keeps the order in which sections first appear in the team's list, so the
            // sections have no fixed order.
            players.filterNotNull().groupBy { sidebarSection(it.model) }.forEach { (section, players) ->
                Text(section, Modifier.padding(top = 4.dp), color = AlmerexTheme.contentTextColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                players.forEach { entry ->
                    val player = entry.model
                    // Exit clears the hover only while it still names this player, so when the
                    // next entry's Enter comes before this Exit, the new hover stays.
                    Text(
                        "${player.number.value}  ${player.name}",
                        Modifier.fillMaxWidth()
                            .background(
                                when (entry.state) {
                                    // Green marks the selected player, white a player who may
                                    // still act, and the darker paper one who may not.
                                    SidebarEntryState.ACTIVE -> AlmerexTheme.lightGreen
                                    SidebarEntryState.READY -> AlmerexTheme.white
                                    SidebarEntryState.NOT_READY -> AlmerexTheme.rulebookPaperMediumDark
                                }
                            )
                            .onPointerEvent(PointerEventType.Enter) { model.hoverPlayerFlow.value = player.id }
                            .onPointerEvent(PointerEventType.Exit) { if (model.hoverPlayerFlow.value == player.id) model.hoverPlayerFlow.value = null }
                            .clickable { model.sidebarPlayerClicked(player) }
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        color = AlmerexTheme.contentTextColor,
                        fontSize = 13.sp,
                        maxLines = 1,
                    )
                }
            }
        }
        Box(Modifier.weight(1.3f)) { PlayerStatsCard(card) }
    }
}
