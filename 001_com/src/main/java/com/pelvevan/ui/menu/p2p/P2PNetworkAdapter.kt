package com.pelvevan.ui.menu.p2p

import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.rules.Rules
import com.pelvevan.net.GameClient
import com.pelvevan.net.GameId
import com.pelvevan.net.GameServer
import com.pelvevan.net.GameSession
import com.pelvevan.net.messages.CoachLeftMessage
import com.pelvevan.net.messages.P2PTeamInfo
import com.pelvevan.net.messages.ServerError
import com.pelvevan.net.messages.ServerMessage
import com.pelvevan.net.messages.SyncGameActionMessage
import com.pelvevan.net.messages.TeamJoinedMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The one game a P2P server holds; both coaches join it. */
val P2P_GAME_ID = GameId("p2p")

/**
 * A coach's end of a P2P game: the host runs the [GameServer] and joins it as the home coach, the
 * other coach joins it from the address the host gives. Both keep their own copy of the game in
 * [client], to which the server syncs every action in the same order.
 */
class P2PNetworkAdapter(private val scope: CoroutineScope, val rules: Rules = StandardBB2025Rules()) {
    val client = GameClient(rules)
    private var server: GameServer? = null
    val homeTeam = MutableStateFlow<Team?>(null)
    val awayTeam = MutableStateFlow<Team?>(null)

    /** True once both coaches have chosen their team and the server runs the game. */
    val isGameRunning = MutableStateFlow(false)

    /** The number of actions the server has synced to this coach's game. */
    val syncedActions = MutableStateFlow(0)
    val error = MutableStateFlow<String?>(null)

    /** Starts the server on [port] (0: any free port) and joins it as the home coach; returns the port. */
    suspend fun host(port: Int, coachName: String, team: Team): Int {
        val server = GameServer(GameSession(P2P_GAME_ID, rules), port).also { this.server = it }
        val actualPort = server.start()
        join("127.0.0.1", actualPort, coachName, team, isHost = true)
        return actualPort
    }

    suspend fun join(address: String, port: Int, coachName: String, team: Team, isHost: Boolean = false) {
        client.joinAsCoach(address, port, P2P_GAME_ID, coachName, null, coachName, isHost, P2PTeamInfo(team))
        scope.launch { for (message in client.messages) handle(message) }
    }

    private fun handle(message: ServerMessage) {
        when (message) {
            is TeamJoinedMessage -> (if (message.isHomeTeam) homeTeam else awayTeam).value = message.getTeam(rules)
            is SyncGameActionMessage -> syncedActions.value++
            is CoachLeftMessage -> error.value = "${message.coach.name} left the game"
            is ServerError -> error.value = message.message
            else -> { }
        }
        isGameRunning.value = client.controller != null
    }

    /** Sends [action] to the server, which syncs it to both coaches if the rules allow it. */
    fun sendAction(action: GameAction) {
        scope.launch { client.sendAction(action) }
    }

    fun close() {
        client.close()
        server?.stop()
    }
}
