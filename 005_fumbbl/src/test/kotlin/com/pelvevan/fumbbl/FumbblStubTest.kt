/*
 * Runs the FUMBBL client code against a FumbblStub on this machine. Before each test the stub
 * starts on a port it picks, and system properties point the host, port and web API settings at
 * it; after each test the stub stops. One test sends a ping over the websocket connection and
 * checks the decoded server commands and reports. The other fetches a team and its roster over the
 * web API.
 */
package com.pelvevan.fumbbl

import com.pelvevan.fumbbl.net.FumbblWebsocketConnection
import com.pelvevan.fumbbl.net.api.commands.ClientCommandPing
import com.pelvevan.fumbbl.net.api.commands.ServerCommand
import com.pelvevan.fumbbl.net.api.commands.ServerCommandGameList
import com.pelvevan.fumbbl.net.api.commands.ServerCommandGameState
import com.pelvevan.fumbbl.net.api.commands.ServerCommandModelSync
import com.pelvevan.fumbbl.net.api.commands.ServerCommandPong
import com.pelvevan.fumbbl.net.model.Direction
import com.pelvevan.fumbbl.net.model.FieldCoordinate
import com.pelvevan.fumbbl.net.model.PlayerAction
import com.pelvevan.fumbbl.net.model.ReportId
import com.pelvevan.fumbbl.net.model.change.GameSetConcessionPossible
import com.pelvevan.fumbbl.net.model.change.GameSetDefenderAction
import com.pelvevan.fumbbl.net.model.reports.BlockRollReport
import com.pelvevan.fumbbl.net.model.reports.KickoffScatterReport
import com.pelvevan.fumbbl.net.model.reports.PlayerActionReport
import com.pelvevan.fumbbl.web.FumbblWebApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.fumbbl.FumbblStub
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class FumbblStubTest {
    private val stub = FumbblStub()

    @BeforeTest
    fun start() {
        val port = stub.start()
        System.setProperty("fumbbl.host", "127.0.0.1")
        System.setProperty("fumbbl.port", "$port")
        // FumbblWebApi reads this property on every request, so setting it here takes effect even
        // if the object already exists.
        System.setProperty("fumbbl.api", "http://127.0.0.1:$port/api")
    }

    @AfterTest
    fun stop() = stub.stop()

    @Test
    fun `a command goes out and the server's commands and reports come back decoded`() = runBlocking {
        val connection = FumbblWebsocketConnection()
        connection.start()
        connection.send(ClientCommandPing(timestamp = 42))
        // Exactly four commands are read; if fewer arrive within ten seconds, the timeout fails
        // the test rather than letting it hang.
        val commands = withTimeout(10_000) { List(4) { connection.receive() } }
        connection.close()

        // Each received JSON command becomes an id-to-timestamp pair. trim strips the quotes that
        // a JSON string keeps in toString, and a repeated id would collapse into one entry.
        assertEquals(mapOf("clientPing" to 42L), stub.received.associate {
            it["netCommandId"].toString().trim('"') to it["timestamp"].toString().toLong()
        })
        assertEquals(42, commands.filterIsInstance<ServerCommandPong>().single().timestamp)
        val games = commands.filterIsInstance<ServerCommandGameList>().single().gameList.gameListEntries
        assertEquals("Reikland Rovers", games.single().teamAwayName)
        val state = commands.filterIsInstance<ServerCommandGameState>().single()
        assertEquals("240", state.gameOptions.gameOptionArray.first { it.gameOptionId == "turntime" }.gameOptionValue)
        assertEquals(1, state.playerDataArray.first().playerState.id)

        val sync = commands.filterIsInstance<ServerCommandModelSync>().single()
        // Destructuring needs at least two changes, and the casts below fail if the changes come
        // in another order.
        val (concession, defender) = sync.modelChangeList.modelChangeArray
        assertEquals(true, (concession as GameSetConcessionPossible).value)
        assertEquals(PlayerAction.BLOCK, (defender as GameSetDefenderAction).value)
        assertEquals(
            listOf(ReportId.PLAYER_ACTION, ReportId.BLOCK, ReportId.BLOCK_ROLL, ReportId.KICKOFF_SCATTER, ReportId.GAME_OPTIONS),
            sync.reportList.map { it.reportId },
        )
        assertEquals(PlayerAction.BLITZ, sync.reportList.filterIsInstance<PlayerActionReport>().single().playerAction)
        assertEquals(listOf(1, 5), sync.reportList.filterIsInstance<BlockRollReport>().single().blockRoll)
        val scatter = sync.reportList.filterIsInstance<KickoffScatterReport>().single()
        assertEquals(FieldCoordinate(14, 8) to Direction.SOUTHEAST, scatter.ballCoordinateEnd to scatter.scatterDirection)
        assertTrue(commands.all { it is ServerCommand })
    }

    @Test
    fun `a team and its roster are fetched by id`() = runBlocking {
        val team = FumbblWebApi.getTeam(1001)
        assertEquals("Naggaroth Nightmares", team.name)
        assertEquals(5, team.record.td.`for`)
        // The roster id comes from the fetched team, so this request depends on the first one.
        val roster = FumbblWebApi.getRoster(team.roster.id)
        assertEquals("Dark Elf", roster.name)
        val positions = roster.positions.associateBy { it.id }
        // getValue throws if a player's positionId is missing from the roster.
        assertEquals(listOf("Blitzer", "Lineman"), team.players.map { positions.getValue(it.positionId).title })
        // Any exception type satisfies this check for an unknown team id.
        assertFailsWith<Exception> { FumbblWebApi.getTeam(999) }
        // Keeps the result of the runBlocking block as Unit; otherwise the test function would
        // return the caught exception.
        Unit
    }
}
