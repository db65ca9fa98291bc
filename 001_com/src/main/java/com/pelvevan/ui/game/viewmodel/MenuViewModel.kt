package com.pelvevan.ui.game.viewmodel

import cafe.adriel.voyager.navigator.Navigator
import com.pelvevan.ui.menu.SettingsScreen
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The menus' shared state: the screen stack of the window's navigator, full screen, and the undo
 * that the screen shown offers.
 *
 * @param clientVersion the version the client reports, blank when none is set.
 */
class MenuViewModel(val clientVersion: String) {
    var navigator: Navigator? = null
    val isFullScreen = MutableStateFlow(false)

    /**
     * Set by a screen that can undo (the game), cleared when it leaves; true when something was undone.
     */
    var undoHandler: (() -> Boolean)? = null

    fun undoAction(): Boolean = undoHandler?.invoke() ?: false

    fun onFullScreenClicked() {
        isFullScreen.value = !isFullScreen.value
    }

    /**
     * Goes back one screen; false on the main menu, where there is none to go back to.
     */
    fun backToLastScreen(): Boolean = navigator?.pop() ?: false

    /**
     * Shows the settings, from a menu page or from the game; they are not stacked twice.
     */
    fun openSettings(fromMenu: Boolean) {
        val navigator = navigator ?: return
        if (navigator.lastItem !is SettingsScreen) navigator.push(SettingsScreen(this))
    }
}
