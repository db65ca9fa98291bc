package examples

import com.pelvevan.engine.actions.Confirm
import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.D8Result
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.PitchSquareSelected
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
    // Messages of other types are read and dropped until a T arrives. withTimeout throws if none
    // comes within ten seconds.
    var message = messages.receive()
    while (message !is T) message = messages.receive()
    message
}

/**
 * Requires a joined client: the !! throws while controller is still null.
 */
private fun GameClient.describe(): String = controller!!.state.let {
    "active ${it.activeTeam?.name}, turns ${it.homeTeam.turnData.turnNo}/${it.awayTeam.turnData.turnNo}"
}

/**
 * The pre-game and the first kick-off (the shipped set-up; the ball bounces to a free square of the
 * home half), each action sent by the coach who must give it and synced to both.
 */
private suspend fun opening(host: GameClient, guest: GameClient, rules: StandardBB2025Rules) {
    val state = host.controller!!.state
    // The set-up file is read as a resource through the class loader of GameServer.
    val setup = AlmerexFiles.readSetupFile(GameServer::class.java.classLoader.getResource("com/pelvevan/engine/bb2025/data/standard.jrs")!!.readText())
    // The away team's set-up actions come before the home team's.
    val actions = listOf(DiceRollResults(D3Result(1), D3Result(2)), DiceRollResults(D6Result(3), D6Result(4))) +
        AlmerexFiles.setupActions(rules, state.awayTeam, setup) + AlmerexFiles.setupActions(rules, state.homeTeam, setup) +
        listOf(PitchSquareSelected(6, 4), D8Result(5), D6Result(1), DiceRollResults(D6Result(3), D6Result(4)), D8Result(7))
    actions.forEach { action ->
        (if (host.controller!!.actionOwner() == state.homeTeam.id) host else guest).sendAction(action)
        // Both clients must read the sync before the next action is sent, so that each
        // controller's actionOwner is up to date.
        host.next<SyncGameActionMessage>()
        guest.next<SyncGameActionMessage>()
    }
}

/**
 * 006_net on 127.0.0.1: one app hosts a game (server and host coach), a second app joins; both
 * play the pre-game and the kick-off, then turns; a refused action comes back as an error, a spectator joins, catches up and leaves.
 */
fun main() = runBlocking {
    val rules = StandardBB2025Rules()
    fun team(name: String) = P2PTeamInfo(AlmerexFiles.readTeamFile(
        GameServer::class.java.classLoader.getResource("com/pelvevan/engine/bb2025/data/$name.jrt")!!.readText()).team)
    val gameId = GameId("example")
    val server = GameServer(GameSession(gameId, rules), port = 0, host = "127.0.0.1")
    // start returns the port actually bound, because the server was created with port 0.
    val port = server.start()
    val host = GameClient(rules)
    val guest = GameClient(rules)
    val spectator = GameClient(rules)

    host.joinAsCoach("127.0.0.1", port, gameId, "host", null, "Host coach", isHost = true, team = team("reavers"))
    guest.joinAsCoach("127.0.0.1", port, gameId, "guest", null, "Guest coach", isHost = false, team = team("marauders"))
    // Polls every 10 ms until both joins have produced a controller.
    while (host.controller == null || guest.controller == null) kotlinx.coroutines.delay(10)
    opening(host, guest, rules)
    println("After the pre-game and the kick-off: ${host.controller!!.state.let { "fans ${it.homeTeam.fanFactor}/${it.awayTeam.fanFactor}, weather ${it.weather}, ball at ${it.ball.location}" }}")
    host.sendAction(EndTurn)
    host.next<SyncGameActionMessage>()
    guest.next<SyncGameActionMessage>()
    println("After the host's EndTurn: host sees ${host.describe()}; guest sees ${guest.describe()}")

    // The guest sends Confirm, and the reply awaited is a ServerError rather than a sync.
    guest.sendAction(Confirm)
    println("Guest sends Confirm: ${guest.next<ServerError>().let { "${it.errorCode}: ${it.message}" }}")
    guest.sendAction(EndTurn)
    guest.next<SyncGameActionMessage>()
    host.next<SyncGameActionMessage>()
    println("After the guest's EndTurn: host sees ${host.describe()}; guest sees ${guest.describe()}")

    spectator.joinAsSpectator("127.0.0.1", port, gameId, "watcher", null, "Watcher")
    // The spectator reads one sync message for each action the host's controller holds.
    repeat(host.controller!!.actions.size) { spectator.next<SyncGameActionMessage>() }
    println("Spectator caught up: ${spectator.describe()}, coaches ${spectator.coaches.values.map { it.name }}")
    spectator.leave()
    // The host waits for the notice that the spectator has left.
    println("Host is told: ${host.next<SpectatorLeftMessage>().spectator.name} left")

    listOf(host, guest, spectator).forEach { it.close() }
    server.stop()
}
