/*
 * Converts the measured pixel count to Dp using the given density and stores the result in
 * targetLoadingWidth.
 */
package com.pelvevan.ui.game.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal fun updateTargetLoadingWidth(density: Density, measuredPx: MutableState<Int>, targetLoadingWidth: MutableState<Dp>) {
    targetLoadingWidth.value = with(density) { measuredPx.value.toDp() }
}
