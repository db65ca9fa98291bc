/*
 * Unregisters the given OnBackPress callback from BackNavigationHandler when Compose disposes the
 * effect that returned this result.
 */
package com.pelvevan.ui.game.view

import androidx.compose.runtime.DisposableEffectResult
import com.pelvevan.ui.menu.BackNavigationHandler
import com.pelvevan.ui.menu.OnBackPress

class BackPressDisposable(private val callback: OnBackPress) : DisposableEffectResult {
    override fun dispose() {
        BackNavigationHandler.unregister(callback)  // Unregister when leaving the composition
    }
}
