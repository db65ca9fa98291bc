/*
 * Lets the coach pick a saved game file and then step through its recorded actions.
 * ReplayScreenModel turns the chosen text into a game file, keeps it only if the engine can
 * rebuild it, and exposes whether one is held. startReplay wraps the file in a GameReplay and
 * pushes the viewer. GameReplay keeps an engine controller and the count of actions applied:
 * forward feeds the next action to the controller, and back rebuilds the controller with one
 * action fewer. Each move publishes the step and a UI snapshot in state flows, which the viewer
 * collects for its text, pitch and buttons.
 */
package com.pelvevan.ui.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.screenModelScope
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.engine.serialization.AlmerexGameFile
import com.pelvevan.engine.serialization.FILE_EXTENSION_GAME_FILE
import com.pelvevan.ui.game.UiGameSnapshot
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.view.pitch.Pitch
import com.pelvevan.ui.game.view.utils.AlmerexButton
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.game.viewmodel.PitchViewModel
import com.pelvevan.ui.menu.components.setup.LoadFileComponentModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The Replay page: choose a saved game (.jrg), then watch it.
 */
class ReplayScreen(private val menuViewModel: MenuViewModel) : Screen {
    @Composable
    override fun Content() = ReplayScreenContent(menuViewModel)
}

class ReplayScreenModel(private val menuViewModel: MenuViewModel) : AlmerexScreenModel {
    /**
     * The chosen file, read as a game file and rebuilt by the engine, so a file that is no game
     * file (or one the engine cannot replay) is refused with the engine's message.
     */
    private val gameFile = MutableStateFlow<AlmerexGameFile?>(null)
    /**
     * The callback gets the file's text. It clears the held file before reading, so a failed read
     * or rebuild leaves no earlier file chosen. loadGame's result is dropped and serves only as a
     * check that the engine can rebuild the game.
     */
    val loadFileModel = LoadFileComponentModel("Select Game File", FILE_EXTENSION_GAME_FILE) { text ->
        gameFile.value = null
        gameFile.value = AlmerexFiles.readGameFile(text).also { AlmerexFiles.loadGame(it) }
    }
    /**
     * Started eagerly with false, so it is true exactly while a file is held.
     */
    val isSetupValid: StateFlow<Boolean> = gameFile.map { it != null }.stateIn(screenModelScope, SharingStarted.Eagerly, false)

    fun startReplay(navigator: Navigator) {
        val file = gameFile.value ?: return
        navigator.push(ReplayViewerScreen(menuViewModel, GameReplay(file)))
    }
}

/**
 * A saved game stepped through its recorded actions: [step] actions taken of [totalSteps].
 */
class GameReplay(private val file: AlmerexGameFile) {
    private val actions = file.game.actions
    val totalSteps: Int get() = actions.size
    /**
     * Must stay below actions: properties initialise in order, and controllerAt reads actions.
     * Step 0 loads the game with its action list emptied.
     */
    private var controller: GameEngineController = controllerAt(0)
    val step = MutableStateFlow(0)
    val snapshot = MutableStateFlow(UiGameSnapshot.of(controller))
    val rules get() = controller.rules

    /**
     * Copies the file with only the first step actions. For example, step 3 keeps actions 0 to 2,
     * and step 0 keeps none.
     */
    private fun controllerAt(step: Int): GameEngineController =
        AlmerexFiles.loadGame(file.copy(game = file.game.copy(actions = actions.take(step))))

    fun forward() {
        if (step.value == totalSteps) return
        // At step 2 this applies actions[2], the third action, and then shows step 3.
        controller.handleAction(actions[step.value])
        show(step.value + 1)
    }

    /**
     * Rebuilds the game up to the action before, as undo may be refused for dice rolls.
     */
    fun back() {
        if (step.value == 0) return
        // Replays every earlier action from a fresh load, so stepping back costs more the further
        // into the game it is. From step 5 it loads the first 4 actions.
        controller = controllerAt(step.value - 1)
        show(step.value - 1)
    }

    /**
     * The parameter shadows the flow, hence this.step. The step is published before the snapshot.
     */
    private fun show(step: Int) {
        this.step.value = step
        snapshot.value = UiGameSnapshot.of(controller)
    }
}

class ReplayViewerScreen(private val menuViewModel: MenuViewModel, private val replay: GameReplay) : Screen {
    @Composable
    override fun Content() {
        val step by replay.step.collectAsState()
        val snapshot by replay.snapshot.collectAsState()
        // Built once with the rules of the controller current at that time, and with the snapshot
        // flow itself, so the pitch follows later snapshots through the flow.
        val pitchViewModel = remember { PitchViewModel(replay.rules, replay.snapshot) }
        MenuScreenWithTitle(menuViewModel, "Replay", pageImage = {}) {
            Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The badge text is appended only while the status enables the centre badge.
                Text(
                    "${snapshot.gameStatusText} - ${snapshot.statusText}" +
                        if (snapshot.status.centerBadgeEnabled) " - ${snapshot.status.centerBadgeText}" else "",
                    color = AlmerexTheme.contentTextColor,
                    fontSize = 18.sp,
                )
                Pitch(Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp), pitchViewModel)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // These bounds match the early returns in back and forward. At the start the
                    // label reads "Action 0 of" the total.
                    AlmerexButton("Back", onClick = replay::back, enabled = step > 0)
                    Text("Action $step of ${replay.totalSteps}", color = AlmerexTheme.contentTextColor)
                    AlmerexButton("Forward", onClick = replay::forward, enabled = step < replay.totalSteps)
                }
            }
        }
    }
}
