/*
 * Unregisters the given back-press callback from BackNavigationHandler when the Compose effect
 * returning this result is disposed.
 */
package com.pelvevan.ui.game.view

import androidx.compose.runtime.DisposableEffectResult
import com.pelvevan.ui.menu.BackNavigationHandler
import com.pelvevan.ui.menu.OnBackPress

private class BackNavigationDisposable(
    private val callback: OnBackPress,
) : DisposableEffectResult {
    override fun dispose() {
        BackNavigationHandler.unregister(callback)
    }
}
