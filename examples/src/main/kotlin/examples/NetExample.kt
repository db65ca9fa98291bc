package examples

import com.pelvevan.engine.actions.Confirm
import com.pelvevan.engine.actions.EndTurn
import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.net.GameClient
import com.pelvevan.net.GameId
import com.pelvevan.net.GameServer
import com.pelvevan.net.GameSession
import com.pelvevan.net.messages.P2PTeamInfo
import com.pelvevan.net.messages.ServerError
import com.pelvevan.net.messages.ServerMessage
import com.pelvevan.net.messages.SpectatorLeftMessage
import com.pelvevan.net.messages.SyncGameActionMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Waits for the next message of type T. */
private suspend inline fun <reified T : ServerMessage> GameClient.next(): T = withTimeout(10_000) {
    var message = messages.receive()
    while (message !is T) message = messages.receive()
    message
}

private fun GameClient.describe(): String = controller!!.state.let {
    "active ${it.activeTeam?.name}, turns ${it.homeTeam.turnData.turnNo}/${it.awayTeam.turnData.turnNo}"
}

/**
 * 006_net on 127.0.0.1: one app hosts a game (server and host coach), a second app joins; both
 * play turns, a refused action comes back as an error, a spectator joins, catches up and leaves.
 */
fun main() = runBlocking {
    val rules = StandardBB2025Rules()
    fun team(name: String) = P2PTeamInfo(AlmerexFiles.readTeamFile(
        GameServer::class.java.classLoader.getResource("com/pelvevan/engine/bb2025/data/$name.jrt")!!.readText()).team)
    val gameId = GameId("example")
    val server = GameServer(GameSession(gameId, rules), port = 0, host = "127.0.0.1")
    val port = server.start()
    val host = GameClient(rules)
    val guest = GameClient(rules)
    val spectator = GameClient(rules)

    host.joinAsCoach("127.0.0.1", port, gameId, "host", null, "Host coach", isHost = true, team = team("reavers"))
    guest.joinAsCoach("127.0.0.1", port, gameId, "guest", null, "Guest coach", isHost = false, team = team("marauders"))
    host.sendAction(EndTurn)
    host.next<SyncGameActionMessage>()
    guest.next<SyncGameActionMessage>()
    println("After the host's EndTurn: host sees ${host.describe()}; guest sees ${guest.describe()}")

    guest.sendAction(Confirm)
    println("Guest sends Confirm: ${guest.next<ServerError>().let { "${it.errorCode}: ${it.message}" }}")
    guest.sendAction(EndTurn)
    guest.next<SyncGameActionMessage>()
    host.next<SyncGameActionMessage>()
    println("After the guest's EndTurn: host sees ${host.describe()}; guest sees ${guest.describe()}")

    spectator.joinAsSpectator("127.0.0.1", port, gameId, "watcher", null, "Watcher")
    repeat(2) { spectator.next<SyncGameActionMessage>() }
    println("Spectator caught up: ${spectator.describe()}, coaches ${spectator.coaches.values.map { it.name }}")
    spectator.leave()
    println("Host is told: ${host.next<SpectatorLeftMessage>().spectator.name} left")

    listOf(host, guest, spectator).forEach { it.close() }
    server.stop()
}
