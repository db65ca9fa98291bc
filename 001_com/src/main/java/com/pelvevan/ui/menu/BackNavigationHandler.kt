package com.pelvevan.ui.menu

import com.pelvevan.ui.game.viewmodel.MenuViewModel

/**
 * Something shown over a screen (a dialog) that Esc closes before it goes back a screen.
 */
fun interface OnBackPress {
    fun onBackPressed()
}

/**
 * What Esc does: the latest registered [OnBackPress] runs, else the menus go back one screen.
 */
object BackNavigationHandler {
    var currentMenuViewModel: MenuViewModel? = null
    private val callbacks = mutableListOf<OnBackPress>()

    fun register(callback: OnBackPress) {
        callbacks += callback
    }

    fun unregister(callback: OnBackPress) {
        callbacks -= callback
    }

    /**
     * True when Esc was used.
     */
    fun execute(): Boolean {
        callbacks.lastOrNull()?.let {
            it.onBackPressed()
            return true
        }
        return currentMenuViewModel?.backToLastScreen() ?: false
    }
}
