package com.pelvevan.ui.menu.components.coach

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable singletons for [CoachSetupComponent].
 */
internal object ComposableSingletonsCoachSetupComponentKt {
    // Label for the coach name field
    internal val coachNameLabel: @Composable () -> Unit = {
        Text(text = "Coach name")
    }
}
