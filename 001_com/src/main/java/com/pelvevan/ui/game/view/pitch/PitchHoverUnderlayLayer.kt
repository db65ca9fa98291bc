package com.pelvevan.ui.game.view.pitch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pelvevan.ui.SETTINGS_MANAGER
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.game.viewmodel.PitchViewModel
import kotlinx.coroutines.launch

/**
 * Layer for rendering the hover effect on the highlighted pitch square.
 */
@Composable
fun PitchHoverUnderlayLayer(vm: PitchViewModel) {
    val pitchSizeData = LocalPitchData.current.size
    // Null means nothing is highlighted, so nothing is drawn.
    val highlightedSquare by vm.highlights.collectAsState(null)
    // Hover is on by default, both before the stored setting arrives and when none is stored.
    val showHover by SETTINGS_MANAGER.observeBooleanKey("almerex.ui.showMouseOverEffectOnSquare.value", true).collectAsState(true)

    // Normally, we would only need to use the value from sharedPitchData,
    // but Almerex might be in a state where the action wheel has
    // closed, but this hasn't been registered. To protect against this, we keep
    // track of both values, and instead determine if the action wheel is shown
    // based on both values. If either is true, we don't show the hover underlay.
    var showingPrimaryWheel by remember { mutableStateOf<Boolean>(false) }
    val showingSecondaryWheel by remember { vm.sharedPitchData.isActionWheelVisible() }
    LaunchedEffect(vm) {
        launch {
            // Every emission from the wheel view model re-reads the shared visibility flag, so
            // this copy is refreshed on wheel events even if the shared flag's own change was not
            // picked up.
            vm.actionWheelViewModel.observe().collect { _ ->
                showingPrimaryWheel = vm.sharedPitchData.isActionWheelVisible().value
            }
        }
    }
    val isShowingActionWheel = showingPrimaryWheel || showingSecondaryWheel
    highlightedSquare?.let { selectedSquare ->
        if (!isShowingActionWheel && showHover) {
            // A highlighted square can lie off the pitch; only on-pitch squares get the underlay.
            if (selectedSquare.isOnPitch(vm.rules)) {
                Box(almerexSquare(Modifier, pitchSizeData, selectedSquare).background(AlmerexTheme.hoverColor))
            }
        }
    }
}
