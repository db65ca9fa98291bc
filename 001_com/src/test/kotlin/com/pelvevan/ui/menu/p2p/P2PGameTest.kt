/*
 * Runs a hosted peer-to-peer game with a guest on the same machine. Three P2PNetworkAdapters share
 * one single-thread dispatcher, and back is the guest's second connection. The host listens, the
 * guest joins, and the test waits until both report a running game. settled polls until the host
 * has synced all its actions and the guest's action list equals the host's. Checks that the coach
 * not in charge is refused, that the kicking side's standard set-up reaches both games, and that
 * rejoining after a dropped connection copies the host's full action list.
 */
package com.pelvevan.ui.menu.p2p

import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.common.procedures.KickOff
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.engine.serialization.SerializedTeam
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.hotseat.HotseatScreenModel
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class P2PGameTest {
    private val rules = StandardBB2025Rules()
    private fun team(name: String) = SerializedTeam.deserialize(rules, AlmerexFiles.readTeamFile(
        GameEngineController::class.java.getResource("/com/pelvevan/engine/bb2025/data/$name.jrt")!!.readText()).team, Coach(CoachId(name), name))

    @Test
    fun `a hosted game is joined on this machine and both coaches see the same moves on their game screens`() = runBlocking {
        // One thread for both coaches' messages and screens, as the window's UI thread would be.
        val ui = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        val host = P2PNetworkAdapter(CoroutineScope(ui), rules)
        val guest = P2PNetworkAdapter(CoroutineScope(ui), rules)
        val back = P2PNetworkAdapter(CoroutineScope(ui), rules)
        try {
            // Port 0 lets the system choose a port; the guests join the port that host returns.
            val port = host.host(0, "Host coach", team("reavers"))
            guest.join("127.0.0.1", port, "Guest coach", team("marauders"))
            withTimeout(10_000) {
                host.isGameRunning.first { it }
                guest.isGameRunning.first { it }
            }
            assertEquals("Riverside Reavers", guest.homeTeam.value!!.name)
            val hostScreen = withContext(ui) { host.gameScreenModel(MenuViewModel(""), CoroutineScope(ui)) }
            val guestScreen = withContext(ui) { guest.gameScreenModel(MenuViewModel(""), CoroutineScope(ui)) }
            suspend fun settled() = withTimeout(10_000) {
                // Both values are read on the ui thread, where the adapters change them, and delay
                // gives way between checks.
                while (withContext(ui) { host.syncedActions.value != host.game!!.actions.size || guest.game!!.actions != host.game!!.actions }) delay(20)
            }
            // The home coach rolls the pre-game; both games reach the kick-off's set-up.
            settled()
            assertTrue(host.game!!.actions.isNotEmpty())
            assertTrue(withContext(ui) { host.game!!.currentNode is KickOff.SetUp })
            val kicking = withContext(ui) { host.game!!.actionOwner()!! }
            // The screen of the coach who owns the next action acts; the other screen waits.
            val (acting, waiting) = if (kicking == host.game!!.state.homeTeam.id) hostScreen to guestScreen else guestScreen to hostScreen
            val before = host.game!!.actions.size

            // The coach who must wait cannot act; the other sets up with the standard set-up.
            withContext(ui) { waiting.endTurn() }
            settled()
            // The waiting coach's end of turn added no action.
            assertEquals(before, host.game!!.actions.size)
            withContext(ui) {
                val team = acting.game.getTeam(kicking)
                // The standard set-up is turned into set-up actions for the kicking team and sent
                // in one act call.
                acting.act(*AlmerexFiles.setupActions(rules, team, HotseatScreenModel.standardSetup()).toTypedArray())
            }
            settled()
            assertTrue(host.game!!.actions.size > before)
            assertEquals(host.client.controller!!.actions, guest.game!!.actions)
            // undo on the acting screen returns false after the set-up.
            assertFalse(withContext(ui) { acting.undo() })
            // Neither adapter reported an error.
            assertEquals(null, host.error.value ?: guest.error.value)

            // The other team sets up too. The guest's connection drops and he joins again: his new
            // copy of the game is the host's, his own set-up included.
            withContext(ui) {
                val team = waiting.game.getTeam(host.game!!.actionOwner()!!)
                waiting.act(*AlmerexFiles.setupActions(rules, team, HotseatScreenModel.standardSetup()).toTypedArray())
            }
            settled()
            // Closing the guest drops his connection before back joins in his place.
            guest.close()
            back.join("127.0.0.1", port, "Guest coach", team("marauders"))
            // back.game is null until its join completes; the null compares unequal, so the loop
            // keeps waiting.
            withTimeout(10_000) { while (withContext(ui) { back.game?.actions != host.game!!.actions }) delay(20) }
        } finally {
            // All adapters and the dispatcher close even when an assertion fails.
            back.close()
            guest.close()
            host.close()
            ui.close()
        }
    }
}
