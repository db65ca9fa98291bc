/*
 * A second entry point that opens one window with its own title and icon, shows ReplayApp, and
 * exits when the window is closed.
 */
package com.pelvevan

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main(): Unit = application {
    Window(
        title = "PelveVan Replay",
        icon = getIcon("replay_app_icon.png"),
        onCloseRequest= ::exitApplication,
    ) {
        ReplayApp()
    }
}
