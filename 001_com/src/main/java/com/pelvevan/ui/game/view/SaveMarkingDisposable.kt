/*
 * Runs whatever save-marking action the state currently holds when the owning Compose effect is
 * disposed.
 */
package com.pelvevan.ui.game.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class SaveMarkingDisposable(
    private val latestSaveMarking: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        playerEditorSaveMarking(latestSaveMarking).invoke()
    }
}
