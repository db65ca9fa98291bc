/*
 * Starts the desktop app: it installs a process-wide handler that passes uncaught exceptions to
 * IssueTracker, runs initApplication, then opens one centred 1200x960 window. Key events from the
 * window go through detectSharedShortcuts. On key-down it checks undo, then fullscreen, then
 * Escape, and hands each to the shared MenuViewModel or to BackNavigationHandler. One remembered
 * MenuViewModel is given to BackNavigationHandler, the theme wrapper and AlmerexApp, so all of
 * them act on the same state.
 */
package com.pelvevan

import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.pelvevan.ui.IssueTracker
import com.pelvevan.ui.game.view.AlmerexTheme
import com.pelvevan.ui.AlmerexApp
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.initApplication
import com.pelvevan.ui.menu.BackNavigationHandler
import com.pelvevan.utils.hasMacKeyboard
import com.pelvevan.utils.runBlocking

public fun main(): Unit = runBlocking {
    // Set before initApplication and the window, so exceptions thrown on any thread from here on
    // reach IssueTracker.
    Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
        val tracker = IssueTracker
        tracker.saveUncaughtException(throwable)
    }
    initApplication()
    application {
        // remember keeps a single MenuViewModel across recompositions, so the shortcut handler and
        // the window content use the same instance.
        val menuViewModel = remember { MenuViewModel("") }
        val windowState = rememberWindowState(
            size = DpSize(1200.dp, 960.dp),
            position = WindowPosition(Alignment.Center),
        )
        // Runs on every recomposition, but remember returns the same instance, so the assigned
        // value does not change.
        BackNavigationHandler.currentMenuViewModel = menuViewModel
        Window(
            title = "PelveVan",
            icon = getIcon("app_icon.png"),
            onCloseRequest = ::exitApplication,
            state = windowState,
            onKeyEvent = { event ->
                detectSharedShortcuts(
                    menuViewModel = menuViewModel,
                    event = event,
                    onFullscreenToggle = { menuViewModel.onFullScreenClicked() },
                )
            },
            content = {
                AlmerexTheme.AppWindowWrapper(
                    menuViewModel = menuViewModel,
                    windowWrapper = windowState.toWindowWrapper(),
                    onRequestMinimizeWindow = { windowState.isMinimized = true },
                    onRequestMaximizeWindow = { windowState.isMaximized = it },
                    onRequestCloseWindow = { exitApplication() },
                    onRequestModifyWindowsSize = {
                        with(windowState) {
                            // Adds the requested delta to the current size, e.g. 1200x960 plus
                            // (100, -60) gives 1300x900.
                            size = DpSize(
                                width = size.width + it.width,
                                height = size.height + it.height,
                            )
                        }
                    }
                ) {
                    AlmerexApp(menuViewModel)
                }
            }
        )
    }
}

/**
 * Evaluate a KeyEvent for a shortcut that enters/exits fullscreen mode.
 * Returns true if the platform's fullscreen shortcut has been pressed.
 */
private fun detectFullscreenShortcut(event: KeyEvent): Boolean {
    return when (hasMacKeyboard()) {
        // On Mac `cmd + ctrl + f` is the standard Fullscreen shortcut. Java seems to support this.
        true -> event.isCtrlPressed && event.isMetaPressed && event.key == Key.F
        // Away from Mac keyboards, F11 alone toggles fullscreen and modifiers are not checked.
        false -> event.key == Key.F11
    }
}

/**
 * Undo is Cmd+Z on Mac keyboards and Ctrl+Z elsewhere. Other modifiers are not checked, so
 * Ctrl+Shift+Z also matches off Mac.
 */
private fun detectUndo(event: KeyEvent): Boolean {
    return when (hasMacKeyboard()) {
        true -> event.isMetaPressed && event.key == Key.Z
        false -> event.isCtrlPressed && event.key == Key.Z
    }
}

/**
 * Evaluate a KeyEvent for a shortcut that has been used for both Mac and Windows.
 *
 * Return true if this event was consumed, false otherwise.
 *
 * If an event is consumed, it will not propagate any further.
 */
private fun detectSharedShortcuts(
    menuViewModel: MenuViewModel,
    event: KeyEvent,
    onFullscreenToggle: () -> Unit,
): Boolean {
    var isHandled = false
    // Only key-down is checked, so releasing the same key does not fire the action a second time.
    if (event.type == KeyEventType.KeyDown) {
        // The when takes the first true branch, so undo is checked before fullscreen and Escape.
        // Once undo matches, only undoAction's result decides whether the event is consumed.
        when {
            detectUndo(event) -> isHandled = menuViewModel.undoAction()
            // The fullscreen branch always reports the event as handled.
            detectFullscreenShortcut(event) -> {
                onFullscreenToggle()
                isHandled = true
            }
            event.key == Key.Escape -> {
                isHandled = BackNavigationHandler.execute()
            }
        }
    }
    // Returning false lets the event keep propagating to other handlers.
    return isHandled
}
