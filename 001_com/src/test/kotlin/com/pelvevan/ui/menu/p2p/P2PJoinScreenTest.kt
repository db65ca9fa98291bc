/*
 * Drives the join page in a Compose UI test. NEXT stays disabled while the port field holds a
 * number above the largest port and enables for a real one. Picking a team and joining a port
 * where nobody listens shows the could-not-join message with that address and port.
 */
package com.pelvevan.ui.menu.p2p

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import cafe.adriel.voyager.navigator.Navigator
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import java.net.ServerSocket
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class P2PJoinScreenTest {
    @Test
    fun `the join page's Next follows the port as it is typed, and a join to a port where nobody hosts shows its error`() = runComposeUiTest {
        // A server socket on port 0 takes a free port and closes at once, so nobody hosts there.
        val freePort = ServerSocket(0).use { it.localPort }
        setContent { Navigator(P2PJoinScreen(MenuViewModel(""))) }
        onNodeWithText("Port").performTextReplacement("876518765")
        onNodeWithText("NEXT").assertIsNotEnabled()
        onNodeWithText("Port").performTextReplacement("$freePort")
        onNodeWithText("NEXT").assertIsEnabled().performClick()
        onNodeWithText("Riverside Reavers", substring = true).performClick()
        onNodeWithText("JOIN GAME").performClick()
        // The join fails asynchronously, so the test waits up to 10 seconds for the message.
        waitUntilAtLeastOneExists(hasText("Could not join", substring = true), 10_000)
        onNodeWithText("Could not join 127.0.0.1:$freePort", substring = true).assertIsDisplayed()
    }
}
