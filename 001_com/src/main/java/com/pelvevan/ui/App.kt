package com.pelvevan.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.WindowPlacement
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import com.almerex.generated.resetSettings
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.MainMenuScreen
import com.pelvevan.utils.SettingsManager
import com.pelvevan.utils.loggerInstance
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Folder of the settings file and the crash files: the setting `pelvevan.home`, else `.pelvevan`
 * in the user's home folder.
 */
val APP_DIRECTORY: Path
    get() = Path.of(System.getProperty("pelvevan.home") ?: "${System.getProperty("user.home")}/.pelvevan")

val SETTINGS_MANAGER: SettingsManager by lazy { SettingsManager(APP_DIRECTORY.resolve("settings.properties")) }

/**
 * Prepares the app before its window opens: a first start writes the default settings.
 */
fun initApplication() {
    if (SETTINGS_MANAGER.isEmpty()) resetSettings(SETTINGS_MANAGER)
}

/**
 * The window's content: a navigator whose first screen is the main menu.
 */
@Composable
fun AlmerexApp(menuViewModel: MenuViewModel) {
    Navigator(MainMenuScreen(menuViewModel)) { navigator ->
        menuViewModel.navigator = navigator
        CurrentScreen()
    }
}

/**
 * The window's placement, read and set by the app's window frame.
 */
class WindowWrapper(val placement: () -> WindowPlacement, val setPlacement: (WindowPlacement) -> Unit)

object IssueTracker {
    /**
     * Writes [throwable] with its stack trace to a crash file beside the settings and returns it.
     */
    fun saveUncaughtException(throwable: Throwable): Path {
        val time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"))
        val file = SETTINGS_MANAGER.file.resolveSibling("crash-$time.txt")
        Files.createDirectories(file.parent)
        Files.writeString(file, throwable.stackTraceToString())
        loggerInstance.e(throwable) { "Uncaught exception, saved to $file" }
        return file
    }
}
