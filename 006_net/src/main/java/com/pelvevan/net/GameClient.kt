package com.pelvevan.net

import co.touchlab.kermit.Logger
import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.GameActionId
import com.pelvevan.engine.common.procedures.FullGame
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.CoachType
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.rules.Rules
import com.pelvevan.net.messages.ClientMessage
import com.pelvevan.net.messages.CoachJoinedMessage
import com.pelvevan.net.messages.CoachLeftMessage
import com.pelvevan.net.messages.GameActionMessage
import com.pelvevan.net.messages.JoinGameAsCoachMessage
import com.pelvevan.net.messages.JoinGameAsSpectatorMessage
import com.pelvevan.net.messages.JoinGameMessage
import com.pelvevan.net.messages.LeaveGameMessage
import com.pelvevan.net.messages.P2PClientState
import com.pelvevan.net.messages.P2PHostState
import com.pelvevan.net.messages.ServerMessage
import com.pelvevan.net.messages.SpectatorState
import com.pelvevan.net.messages.SyncGameActionMessage
import com.pelvevan.net.messages.TeamInfo
import com.pelvevan.net.messages.TeamJoinedMessage
import com.pelvevan.net.messages.TeamSelectedMessage
import com.pelvevan.net.messages.UpdateClientStateMessage
import com.pelvevan.net.messages.UpdateHostStateMessage
import com.pelvevan.net.messages.UpdateSpectatorStateMessage
import com.pelvevan.net.serialize.almerexNetworkSerializer
import com.pelvevan.utils.httpClient
import com.pelvevan.utils.loggerInstance
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * A coach's or spectator's end of a game on a [GameServer]. It keeps its own copy of the game:
 * it builds it from the teams the server announces once the game runs, and applies each synced
 * action in the server's order. Every server message, once applied, is passed on in [messages].
 */
class GameClient(private val rules: Rules, private val procedure: Procedure = FullGame) {
    private val scope = CoroutineScope(Dispatchers.Default + CoroutineName("GameClient"))
    private lateinit var session: WebSocketSession

    /** Server messages in the order received, after they are applied. */
    val messages = Channel<ServerMessage>(Channel.UNLIMITED)

    /** The coaches by side (`true`: home). */
    val coaches = mutableMapOf<Boolean, Coach>()
    private val teams = mutableMapOf<Boolean, Team>()

    var hostState: P2PHostState? = null
        private set
    var clientState: P2PClientState? = null
        private set
    var spectatorState: SpectatorState? = null
        private set

    /** This client's copy of the game, once it runs. */
    var controller: GameEngineController? = null
        private set
    private var syncedActions = 0

    /**
     * Joins [gameId] as a coach: the host coaches the home team. [team] may be chosen later with
     * [selectTeam].
     */
    suspend fun joinAsCoach(
        host: String, port: Int, gameId: GameId, username: String, password: String?,
        coachName: String, isHost: Boolean, team: TeamInfo? = null, coachType: CoachType = CoachType.HUMAN,
    ) = join(host, port, JoinGameAsCoachMessage(gameId, username, password, coachName, coachType, isHost, team))

    suspend fun joinAsSpectator(host: String, port: Int, gameId: GameId, username: String, password: String?, spectatorName: String) =
        join(host, port, JoinGameAsSpectatorMessage(gameId, username, password, spectatorName))

    private suspend fun join(host: String, port: Int, message: JoinGameMessage) {
        session = httpClient.webSocketSession(host = host, port = port, path = GameServer.PATH)
        send(message)
        gameId = message.gameId
        scope.launch {
            for (frame in session.incoming) {
                if (frame !is Frame.Text) continue
                val received = almerexNetworkSerializer.decodeFromString(ServerMessage.serializer(), frame.readText())
                LOG.i { "[Client] Received: $received" }
                apply(received)
                messages.send(received)
            }
        }.invokeOnCompletion { messages.close() }
    }

    private var gameId: GameId? = null

    suspend fun selectTeam(team: TeamInfo) = send(TeamSelectedMessage(team))

    /** Sends [action] as the next one after those synced so far. */
    suspend fun sendAction(action: GameAction) = send(GameActionMessage(GameActionId(syncedActions), action))

    suspend fun leave() = send(LeaveGameMessage(gameId!!))

    /** Drops the connection without leaving the game (the server then counts the client as gone). */
    fun close() {
        if (::session.isInitialized) session.cancel()
        scope.cancel()
    }

    internal suspend fun send(message: ClientMessage) {
        session.send(Frame.Text(almerexNetworkSerializer.encodeToString(ClientMessage.serializer(), message)))
    }

    private fun apply(message: ServerMessage) {
        when (message) {
            is CoachJoinedMessage -> coaches[message.isHomeCoach] = message.coach
            is CoachLeftMessage -> coaches.values.remove(message.coach)
            is TeamJoinedMessage -> teams[message.isHomeTeam] = message.getTeam(rules)
            is UpdateHostStateMessage -> hostState = message.state.also { if (it == P2PHostState.RUN_GAME) startGame() }
            is UpdateClientStateMessage -> clientState = message.state.also { if (it == P2PClientState.RUN_GAME) startGame() }
            is UpdateSpectatorStateMessage -> spectatorState = message.state.also { if (it == SpectatorState.RUN_GAME) startGame() }
            is SyncGameActionMessage -> {
                controller!!.handleAction(message.action)
                syncedActions++
            }
            else -> { }
        }
    }

    private fun startGame() {
        if (controller != null) return
        controller = GameEngineController(Game(teams.getValue(true), teams.getValue(false)), rules).also { it.start(procedure) }
    }

    companion object {
        val LOG: Logger = loggerInstance
    }
}
