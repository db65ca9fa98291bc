package com.pelvevan.ui.menu

import com.pelvevan.ui.game.viewmodel.PanelBackground
import com.pelvevan.ui.game.viewmodel.PitchDetails

// Uses the pitch's own panel background if enabled, otherwise the default NICE one.
suspend fun logsBackgroundColor(
    field: PitchDetails,
    useFieldBackground: Boolean
): PanelBackground {
    return if (useFieldBackground) {
        field.panelBackground
    } else {
        // Here the pitch passed in has no effect on the result.
        PitchDetails.NICE.panelBackground
    }
}
