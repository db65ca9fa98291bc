/*
 * Starts a local FumbblStub server and points the client at it through system properties. It then
 * sends a ping over the websocket connection, reads and prints four server commands, and finally
 * loads a team and its roster over the web API.
 */
package examples

import com.pelvevan.fumbbl.net.FumbblWebsocketConnection
import com.pelvevan.fumbbl.net.api.commands.ClientCommandPing
import com.pelvevan.fumbbl.net.api.commands.ServerCommandModelSync
import com.pelvevan.fumbbl.web.FumbblWebApi
import kotlinx.coroutines.runBlocking
import stubs.fumbbl.FumbblStub

/**
 * 005_fumbbl against the FUMBBL stand-in on 127.0.0.1: connects to the game server, sends a ping,
 * prints the server commands and reports it decodes, then fetches a team and its roster by id.
 */
fun main() = runBlocking {
    val stub = FumbblStub()
    val port = stub.start()
    System.setProperty("fumbbl.host", "127.0.0.1")
    System.setProperty("fumbbl.port", "$port")
    System.setProperty("fumbbl.api", "http://127.0.0.1:$port/api")

    val connection = FumbblWebsocketConnection()
    connection.start()
    connection.send(ClientCommandPing(timestamp = System.currentTimeMillis()))
    repeat(4) {
        val command = connection.receive()
        println("${command.netCommandId} #${command.commandNr}")
        // Model sync commands also print their model changes and reports.
        if (command is ServerCommandModelSync) {
            command.modelChangeList.modelChangeArray.forEach { println("  change ${it.id.id} = ${it.value}") }
            command.reportList.forEach { println("  report $it") }
        }
    }
    connection.close()

    val team = FumbblWebApi.getTeam(1001)
    val roster = FumbblWebApi.getRoster(team.roster.id)
    println("Team ${team.name} (${roster.name}), coach ${team.coach.name}, record ${team.record.wins}-${team.record.ties}-${team.record.losses}")
    team.players.forEach { player ->
        val position = roster.positions.first { it.id == player.positionId }
        println("  #${player.number} ${player.name}: ${position.title} MA${position.stats.MA} ST${position.stats.ST} ${player.skills}")
    }
    // Stopped last, because the web API base URL set above also points at this server.
    stub.stop()
}
