package com.pelvevan.ui.menu.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvevan.ui.menu.utils.AlmerexLogo

/**
 * Internal singleton holding the composable lambdas used by the
 * ImportTeamFromTourPlayDialog.
 */
internal object ComposableSingletonsImportTeamFromTourPlayDialogKt {
    val rosterIdText: @Composable () -> Unit = {
        Text(
            text = "Roster ID"
        )
    }
    /**
     * A single shared instance, so callers pass the same lambda on every recomposition.
     */
    val almerexLogo: @Composable () -> Unit = {
        AlmerexLogo()
    }
}
