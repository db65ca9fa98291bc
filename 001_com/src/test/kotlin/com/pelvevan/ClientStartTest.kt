/*
 * Starts the real client in a background thread and drives its window with AWT Robot input,
 * checking navigation, full screen, undo and the crash file. A second test checks that a settings
 * toggle persists and that resetSettings restores defaults. onUi runs reads on the Swing event
 * thread, and waitFor polls until a condition holds, because the window reacts to input
 * asynchronously.
 */
package com.pelvevan

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowPlacement
import com.almerex.generated.ToggleItem
import com.almerex.generated.gameSettingsMenu
import com.almerex.generated.resetSettings
import com.almerex.generated.MenuSection
import com.almerex.generated.MenuItem
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.BackNavigationHandler
import com.pelvevan.ui.menu.MainMenuScreen
import com.pelvevan.ui.menu.SettingsScreen
import com.pelvevan.ui.SETTINGS_MANAGER
import com.pelvevan.utils.SettingsManager
import java.awt.Robot
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Runs the client's main under Xvfb (DISPLAY=:99) and drives its window with the keyboard.
 */
class ClientStartTest {

    /**
     * Runs block on the Swing event thread and waits for it; an exception there is caught and
     * rethrown on the calling thread, so a failure inside still fails the test.
     */
    private fun <T> onUi(block: () -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    /**
     * Polls every 100 ms for up to 30 seconds; on timeout, check throws with the given
     * description.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(100)
        }
    }

    @Test
    fun `the window opens on the main menu, Esc goes back, F11 toggles full screen, Ctrl+Z reaches undo and a crash leaves a file`() {
        // The main of MainKt (MainReplayKt has one too).
        thread(isDaemon = true) { Class.forName("com.pelvevan.MainKt").getMethod("main").invoke(null) }
        // The client counts as up only once the menu view model has a navigator and at least one
        // window is showing.
        waitFor("the window") { BackNavigationHandler.currentMenuViewModel?.navigator != null && Window.getWindows().any { it.isShowing } }
        // single fails if more than one Compose window is showing.
        val window = Window.getWindows().filterIsInstance<ComposeWindow>().single { it.isShowing }
        val menu: MenuViewModel = BackNavigationHandler.currentMenuViewModel!!
        assertEquals("PelveVan", window.title)
        assertIs<MainMenuScreen>(onUi { menu.navigator!!.lastItem })

        val robot = Robot().apply { autoDelay = 50 }
        val location = window.locationOnScreen
        // Clicks inside the window, 40 px below its top edge, so the following key presses are
        // sent to it.
        robot.mouseMove(location.x + window.width / 2, location.y + 40)
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
        // Presses keys in order and releases them in reverse, so for Ctrl+Z the Control key is
        // held while Z goes down and up.
        fun press(vararg keys: Int) {
            keys.forEach(robot::keyPress)
            keys.reversed().forEach(robot::keyRelease)
            robot.waitForIdle()
        }

        // The settings are opened by a direct call; only the way back through Esc is driven by the
        // keyboard.
        onUi { menu.openSettings(true) }
        waitFor("the settings") { onUi { menu.navigator!!.lastItem } is SettingsScreen }
        press(KeyEvent.VK_ESCAPE)
        waitFor("the main menu after Esc") { onUi { menu.navigator!!.lastItem } is MainMenuScreen }

        press(KeyEvent.VK_F11)
        waitFor("full screen") { onUi { window.placement } == WindowPlacement.Fullscreen }
        // F11 toggles, so the second press brings the window back out of full screen.
        press(KeyEvent.VK_F11)
        waitFor("the window back from full screen") { onUi { window.placement } != WindowPlacement.Fullscreen }

        var undone = 0
        // The handler counts its calls and returns true.
        menu.undoHandler = { undone++; true }
        press(KeyEvent.VK_CONTROL, KeyEvent.VK_Z)
        waitFor("undo") { undone == 1 }

        // An uncaught exception in a new thread; join waits for that thread to finish before the
        // crash file is looked up.
        thread { throw IllegalStateException("broken on purpose") }.join()
        // Beside the settings the client opened first (another test may have opened them before this one).
        val crash = SETTINGS_MANAGER.file.parent.listDirectoryEntries("crash-*.txt").maxBy { it.getLastModifiedTime() }
        assertTrue("broken on purpose" in crash.readText())
    }

    @Test
    fun `a switched toggle is kept across a restart and resetSettings writes every toggle's default`(@TempDir directory: Path) {
        val file = directory.resolve("settings.properties")
        // Flattens the nested sections through toggles, collecting every ToggleItem at any depth.
        val toggles = gameSettingsMenu.sections.flatMap(::toggles)
        assertEquals(50, toggles.size)
        // A toggle whose default is on, so writing false is a real change.
        val toggle = toggles.first { it.value }
        SettingsManager(file).set(toggle.id, false)

        val restarted = SettingsManager(file)
        // The fallback passed is true, so reading false proves the stored value came from the
        // file.
        assertFalse(restarted.getBoolean(toggle.id, true))
        resetSettings(restarted)
        // A new SettingsManager per read checks the file itself; toBooleanStrict throws on any
        // text other than "true" or "false".
        toggles.forEach { assertEquals(it.value, SettingsManager(file).getString(it.id)?.toBooleanStrict(), it.id) }
    }

    /**
     * The when needs no else branch, so MenuSection and ToggleItem are the only kinds of MenuItem.
     */
    private fun toggles(item: MenuItem): List<ToggleItem> = when (item) {
        is MenuSection -> item.items.flatMap(::toggles)
        is ToggleItem -> listOf(item)
    }
}
