/*
 * Drives a whole session over real websockets on the loopback address. Two GameClients join as
 * home and away coaches with shipped teams and play the pre-game and first kick-off. The test then
 * provokes each of the three GameActionServerError kinds around a valid EndTurn and compares the
 * server's turn state with both clients'. A spectator then joins late, gets the game replayed, and
 * leaves.
 */
package com.pelvevan.net

import com.pelvevan.engine.actions.Confirm
import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.D8Result
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.EndTurn
import com.pelvevan.engine.actions.GameActionId
import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.net.messages.GameActionMessage
import com.pelvevan.net.messages.GameActionServerError
import com.pelvevan.net.messages.InvalidGameActionOwnerServerError
import com.pelvevan.net.messages.InvalidGameActionTypeServerError
import com.pelvevan.net.messages.OutOfOrderGameActionServerError
import com.pelvevan.net.messages.P2PTeamInfo
import com.pelvevan.net.messages.ServerMessage
import com.pelvevan.net.messages.SpectatorLeftMessage
import com.pelvevan.net.messages.SpectatorState
import com.pelvevan.net.messages.SyncGameActionMessage
import com.pelvevan.net.messages.UpdateClientStateMessage
import com.pelvevan.net.messages.UpdateHostStateMessage
import com.pelvevan.net.messages.UpdateSpectatorStateMessage
import com.pelvevan.net.messages.P2PClientState
import com.pelvevan.net.messages.P2PHostState
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class GameSessionTest {
    private val rules = StandardBB2025Rules()
    private val gameId = GameId("p2p")

    /**
     * Reads a team file shipped in test resources; the !! fails the test when the file is missing.
     */
    private fun team(name: String) = P2PTeamInfo(
        AlmerexFiles.readTeamFile(javaClass.classLoader.getResource("com/pelvevan/engine/bb2025/data/$name.jrt")!!.readText()).team
    )

    /**
     * Consumes and skips messages of other types or that fail match, so unrelated messages in
     * between don't matter; the 10-second timeout fails the test instead of letting it hang.
     */
    private suspend inline fun <reified T : ServerMessage> GameClient.await(crossinline match: (T) -> Boolean = { true }): T =
        withTimeout(10_000) {
            while (true) {
                val message = messages.receive()
                if (message is T && match(message)) return@withTimeout message
            }
            // while(true) has type Unit, so this Nothing-typed call gives the block its T result
            // type.
            @Suppress("UNREACHABLE_CODE") error("unreachable")
        }

    /**
     * The pre-game and the first kick-off (the shipped set-up; the ball bounces to a free square
     * of the home half), each action sent by the coach who must give it. Returns their number.
     */
    private suspend fun opening(host: GameClient, guest: GameClient): Int {
        val state = host.controller!!.state
        val setup = AlmerexFiles.readSetupFile(javaClass.classLoader.getResource("com/pelvevan/engine/bb2025/data/standard.jrs")!!.readText())
        // The order matches what the engine asks for: pre-game rolls, the away set-up, the home
        // set-up, then the kick-off square and its rolls.
        val actions = listOf(DiceRollResults(D3Result(1), D3Result(2)), DiceRollResults(D6Result(3), D6Result(4))) +
            AlmerexFiles.setupActions(rules, state.awayTeam, setup) + AlmerexFiles.setupActions(rules, state.homeTeam, setup) +
            listOf(PitchSquareSelected(6, 4), D8Result(5), D6Result(1), DiceRollResults(D6Result(3), D6Result(4)), D8Result(7))
        actions.forEach { action ->
            (if (host.controller!!.actionOwner() == state.homeTeam.id) host else guest).sendAction(action)
            host.await<SyncGameActionMessage>()
            guest.await<SyncGameActionMessage>()
        }
        // The game starts with no actions, so this count is also the index the next action must
        // carry.
        return actions.size
    }

    /**
     * A pair of the active team's id and the sum of both teams' turn numbers.
     */
    private fun GameClient.turn() = controller!!.state.let { it.activeTeam?.id to it.homeTeam.turnData.turnNo + it.awayTeam.turnData.turnNo }

    @Test
    fun `a hosted game is played by two apps and watched by a spectator`(): Unit = runBlocking {
        // Port 0 lets the server pick a free port; start returns the port actually bound.
        val server = GameServer(GameSession(gameId, rules, Password("secret")), port = 0, host = "127.0.0.1")
        val port = server.start()
        val host = GameClient(rules)
        val guest = GameClient(rules)
        val spectator = GameClient(rules)
        try {
            host.joinAsCoach("127.0.0.1", port, gameId, "hostuser", "secret", "Host", isHost = true, team = team("reavers"))
            // The host named its team when joining, so it waits for the guest.
            host.await<UpdateHostStateMessage> { it.state == P2PHostState.WAIT_FOR_CLIENT }
            guest.joinAsCoach("127.0.0.1", port, gameId, "guestuser", "secret", "Guest", isHost = false, team = team("marauders"))
            host.await<UpdateHostStateMessage> { it.state == P2PHostState.RUN_GAME }
            guest.await<UpdateClientStateMessage> { it.state == P2PClientState.RUN_GAME }
            val opening = opening(host, guest)

            // This EndTurn is synced as index opening.
            host.sendAction(EndTurn)
            host.await<SyncGameActionMessage>()
            guest.await<SyncGameActionMessage>()
            // The away team acts now: the host may not, and Confirm is no action of a turn.
            host.sendAction(EndTurn)
            // Refused actions don't advance the index, so the guest's valid EndTurn below still
            // gets opening + 1.
            assertIs<InvalidGameActionOwnerServerError>(host.await<GameActionServerError>())
            guest.sendAction(Confirm)
            assertIs<InvalidGameActionTypeServerError>(guest.await<GameActionServerError>())
            // The expected index is opening + 1, so opening + 5 is out of order.
            guest.send(GameActionMessage(GameActionId(opening + 5), EndTurn))
            assertIs<OutOfOrderGameActionServerError>(guest.await<GameActionServerError>())
            guest.sendAction(EndTurn)
            val sync = guest.await<SyncGameActionMessage>()
            host.await<SyncGameActionMessage>()
            assertEquals(GameActionId(opening + 1), sync.serverIndex)

            // Computed the same way as turn, so the server's and both clients' engines can be
            // compared directly.
            val serverTurn = server.session.controller!!.state.let { it.activeTeam?.id to it.homeTeam.turnData.turnNo + it.awayTeam.turnData.turnNo }
            assertEquals(serverTurn, host.turn())
            assertEquals(serverTurn, guest.turn())
            assertEquals(3, serverTurn.second)

            // The late spectator waits until the replay reaches the last synced action before its
            // state is checked.
            spectator.joinAsSpectator("127.0.0.1", port, gameId, "watcher", "secret", "Watcher")
            spectator.await<SyncGameActionMessage> { it.serverIndex == GameActionId(opening + 1) }
            assertEquals(SpectatorState.RUN_GAME, spectator.spectatorState)
            assertEquals(setOf("Host", "Guest"), spectator.coaches.values.map { it.name }.toSet())
            assertEquals(serverTurn, spectator.turn())
            spectator.leave()
            // The host learns of the leave by broadcast; the spectator gets DONE sent directly.
            assertEquals("Watcher", host.await<SpectatorLeftMessage>().spectator.name)
            spectator.await<UpdateSpectatorStateMessage> { it.state == SpectatorState.DONE }
        } finally {
            // Clients are closed before the server stops.
            listOf(host, guest, spectator).forEach { it.close() }
            server.stop()
        }
    }
}
