/*
 * Runs one game as a single-consumer loop. handleConnection decodes a client's join and checks the
 * game id and password, then queues an InternalJoinMessage and the client's later messages on
 * incomingMessages. run drains that channel on one coroutine and dispatches to join, selectTeam,
 * gameAction and leave, so clients, producers, runningTeams and controller are changed only from
 * there. The game starts once a home coach and an away coach each hold a checked team. From then
 * on, each action must carry the next index and come from the acting team before it is applied to
 * the server's controller and broadcast; late joiners get the coaches, teams and every synced
 * action replayed.
 */
package com.pelvevan.net

import co.touchlab.kermit.Logger
import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.GameActionId
import com.pelvevan.engine.common.procedures.FullGame
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.serialization.SerializedTeam
import com.pelvevan.engine.utils.InvalidGameStateException
import com.pelvevan.net.messages.ClientMessage
import com.pelvevan.net.messages.CoachJoinedMessage
import com.pelvevan.net.messages.CoachLeftMessage
import com.pelvevan.net.messages.GameActionMessage
import com.pelvevan.net.messages.HostedTeamInfo
import com.pelvevan.net.messages.InternalGameActionMessage
import com.pelvevan.net.messages.InternalJoinMessage
import com.pelvevan.net.messages.InternalShutdownMessage
import com.pelvevan.net.messages.InvalidGameActionOwnerServerError
import com.pelvevan.net.messages.InvalidGameActionTypeServerError
import com.pelvevan.net.messages.InvalidTeamServerError
import com.pelvevan.net.messages.JoinGameMessage
import com.pelvevan.net.messages.LeaveGameMessage
import com.pelvevan.net.messages.OutOfOrderGameActionServerError
import com.pelvevan.net.messages.P2PClientState
import com.pelvevan.net.messages.P2PHostState
import com.pelvevan.net.messages.P2PTeamInfo
import com.pelvevan.net.messages.ProtocolErrorServerError
import com.pelvevan.net.messages.ReceivedMessage
import com.pelvevan.net.messages.ServerError
import com.pelvevan.net.messages.ServerMessage
import com.pelvevan.net.messages.SpectatorLeftMessage
import com.pelvevan.net.messages.SpectatorState
import com.pelvevan.net.messages.SyncGameActionMessage
import com.pelvevan.net.messages.TeamInfo
import com.pelvevan.net.messages.TeamJoinedMessage
import com.pelvevan.net.messages.TeamSelectedMessage
import com.pelvevan.net.messages.UnknownServerError
import com.pelvevan.net.messages.UpdateClientStateMessage
import com.pelvevan.net.messages.UpdateHostStateMessage
import com.pelvevan.net.messages.UpdateSpectatorStateMessage
import com.pelvevan.net.serialize.almerexNetworkSerializer
import com.pelvevan.utils.loggerInstance
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.CancellationException

/**
 * One game on the server. Each client connection joins it ([handleConnection]) and queues its
 * messages in [incomingMessages]; [run] takes them one at a time, so the game changes in the
 * order the server received them. The host coach plays the home team.
 *
 * Once both coaches have chosen a team, the session starts [procedure] on its own copy of the
 * game. It checks each game action (its index, the team that must act, the rules) before it syncs
 * it to every client; a refused action gets a GameActionServerError.
 *
 * @param hostedTeams looks up a team a coach names by id (hosted games).
 */
class GameSession(
    val gameId: GameId,
    val rules: Rules,
    private val password: Password? = null,
    private val procedure: Procedure = FullGame,
    private val hostedTeams: (TeamId) -> SerializedTeam? = { null },
) {
    // With unlimited capacity, send never suspends for lack of room, and the trySend calls in
    // handleConnection's finally and in shutdown succeed while the channel is open.
    val incomingMessages = Channel<ReceivedMessage>(Channel.UNLIMITED)
    // Holds coaches and spectators in join order; run finds a message's sender here by connection.
    private val clients = mutableListOf<JoinedClient>()

    /** The producer of each game action synced so far, in order. */
    private val producers = mutableListOf<CoachId>()

    /** The team each side plays once the game runs, keyed by whether it is the host's side. */
    private val runningTeams = mutableMapOf<Boolean, SerializedTeam>()

    /** The server's copy of the game, once it runs. */
    var controller: GameEngineController? = null
        // Only selectTeam assigns it, once both sides have a team; after that, selectTeam refuses
        // any further team choice.
        private set

    /**
     * Serves one client's websocket: the first message must join this game; then the client's
     * messages are queued until the connection closes, which counts as leaving.
     */
    suspend fun handleConnection(session: WebSocketSession) {
        // Any failure here becomes a null join: no frame, a non-text frame (failed cast),
        // undecodable text, or a ClientMessage other than JoinGameMessage.
        val join = try {
            val frame = session.incoming.receive() as Frame.Text
            almerexNetworkSerializer.decodeFromString(ClientMessage.serializer(), frame.readText()) as JoinGameMessage
        } catch (e: Exception) {
            // Cancellation is rethrown so that closing the server still ends this coroutine
            // instead of counting as a bad join.
            if (e is CancellationException) throw e
            null
        }
        // The connection is built before the checks so that a refusal can be sent; without a join
        // the username is empty.
        val connection = ClientConnection(session, join?.username ?: "")
        // Checks run in order. For example, a join naming game "x" to the session "p2p" gets
        // "Unknown game: x", and its password is never compared.
        val refusal = when {
            join == null -> "The first message must join a game"
            join.gameId != gameId -> "Unknown game: ${join.gameId.value}"
            // Only a session built with a password checks one; otherwise any join password is
            // accepted.
            password != null && join.password != password.value -> "Wrong password"
            else -> null
        }
        if (refusal != null) {
            connection.send(ProtocolErrorServerError(refusal))
            session.close()
            return
        }
        // join is non-null here, because a null join always produces a refusal above.
        val client = JoinedClient(connection, join!!)
        // The join is queued as a closure rather than applied here, so clients changes only on
        // run's coroutine. It is queued before any of this client's messages, so run already finds
        // the client when those arrive.
        incomingMessages.send(ReceivedMessage(connection, InternalJoinMessage { join(client) }))
        try {
            handleClientMessages(client)
        } finally {
            // The leave is queued however the connection ends, including by cancellation. It uses
            // trySend because a suspending send in a cancelled coroutine would throw. leave
            // ignores clients that are not joined, such as a refused second coach.
            incomingMessages.trySend(ReceivedMessage(connection, LeaveGameMessage(gameId)))
        }
    }

    /**
     * Handles the queued messages until a shutdown message or the channel closes.
     */
    suspend fun run() {
        // The loop also ends if the channel is closed.
        for ((connection, message) in incomingMessages) {
            // null for internal messages queued without a connection, and for connections whose
            // join was refused or that have already left.
            val client = clients.firstOrNull { it.connection == connection }
            try {
                // Checked before handle so the loop can break; messages queued after the shutdown
                // are never handled.
                if (message is InternalShutdownMessage) {
                    message.action()
                    break
                }
                handle(client, message)
            } catch (e: Exception) {
                // Any other failure is logged and reported to the sender only, and the loop goes
                // on with the next message.
                if (e is CancellationException) throw e
                LOG.e(e) { "[Server] Failed to handle $message" }
                if (client != null) sendError(client, UnknownServerError(e.message ?: e.toString()))
            }
        }
    }

    /** Closes every client's connection and ends [run]. */
    fun shutdown() {
        // Queued rather than done directly, so the client list is touched only on run's coroutine;
        // nothing happens until run reaches this message. It closes connections over a copy of the
        // list.
        incomingMessages.trySend(ReceivedMessage(null, InternalShutdownMessage {
            clients.toList().forEach { it.connection.close() }
            clients.clear()
        }))
    }

    suspend fun sendError(client: JoinedClient, error: ServerError) {
        LOG.w { "[Server] [${client.connection.username}] ${error.errorCode}: ${error.message}" }
        client.connection.send(error)
    }

    // Messages from an unknown sender (null client) are dropped, except the internal join and
    // shutdown closures, which carry their own targets.
    private suspend fun handle(client: JoinedClient?, message: ClientMessage) {
        when (message) {
            is InternalJoinMessage -> message.action()
            is InternalShutdownMessage -> message.action()
            is InternalGameActionMessage -> if (client != null && message.action != null) gameAction(client, message.clientIndex, message.action)
            is JoinGameMessage -> if (client != null) sendError(client, ProtocolErrorServerError("Already joined"))
            is LeaveGameMessage -> if (client != null) leave(client)
            is TeamSelectedMessage -> if (client != null) selectTeam(client, message.team)
            is GameActionMessage -> if (client != null) gameAction(client, message.clientIndex, message.action)
        }
    }

    // Recomputed on each access. join keeps it to at most one host coach and one non-host coach.
    private val coaches: List<JoinedClient> get() = clients.filter { it.coach != null }

    // Includes the sending client itself, in join order.
    private suspend fun broadcast(message: ServerMessage) = clients.forEach { it.connection.send(message) }

    // Spectators are added and caught up with no further checks. A coach is refused if its side is
    // already taken; the refused client is never added, so its later leave does nothing.
    private suspend fun join(client: JoinedClient) {
        val coach = client.coach
        if (coach == null) {
            clients += client
            sendGame(client)
            return
        }
        if (coaches.any { it.isHost == client.isHost }) {
            sendError(client, ProtocolErrorServerError("The ${if (client.isHost) "home" else "away"} coach has already joined"))
            client.connection.close()
            return
        }
        // The coach is added and announced before sendGame, so the coach receives its own
        // CoachJoinedMessage from the broadcast while sendGame lists only the other coach.
        clients += client
        broadcast(CoachJoinedMessage(coach, client.isHost))
        // A coach who joins the running game again plays on with his side's team.
        client.team = runningTeams[client.isHost]
        // sendGame skips the client itself, so a returning coach's own team is sent here.
        client.team?.let { client.connection.send(TeamJoinedMessage(client.isHost, it, coach)) }
        sendGame(client)
        // A returning coach needs no team choice; sendGame has already sent it RUN_GAME because
        // both controller and team are set.
        if (client.team != null) return
        val team = client.joinTeam
        // A team named in the join is chosen at once; otherwise the coach is asked to choose one.
        if (team != null) selectTeam(client, team) else sendState(client, P2PHostState.SELECT_TEAM, P2PClientState.SELECT_TEAM)
    }

    /**
     * Tells a client who joined before it, and replays the game so far.
     */
    private suspend fun sendGame(client: JoinedClient) {
        // Replays the other coach and that coach's team; the client's own entries come from join.
        coaches.filter { it != client }.forEach { other ->
            client.connection.send(CoachJoinedMessage(other.coach!!, other.isHost))
            other.team?.let { client.connection.send(TeamJoinedMessage(other.isHost, it, other.coach)) }
        }
        val controller = controller
        if (client.spectator != null) {
            client.connection.send(UpdateSpectatorStateMessage(if (controller != null) SpectatorState.RUN_GAME else SpectatorState.JOIN_HOST))
        } else if (controller != null && client.team != null) {
            sendState(client, P2PHostState.RUN_GAME, P2PClientState.RUN_GAME)
        }
        // Pairs each recorded action with the producer at the same index. gameAction appends a
        // producer only after handleAction returns without an error.
        controller?.actions?.forEachIndexed { index, action ->
            client.connection.send(SyncGameActionMessage(producers[index], GameActionId(index), action))
        }
    }

    private suspend fun selectTeam(client: JoinedClient, info: TeamInfo) {
        // Checks run in order: spectator, already chosen or running, unknown hosted team, same
        // team id as the other coach, invalid team.
        val coach = client.coach ?: return sendError(client, ProtocolErrorServerError("Spectators have no team"))
        if (client.team != null || controller != null) return sendError(client, InvalidTeamServerError("A team was already chosen"))
        val team = when (info) {
            is P2PTeamInfo -> info.team
            is HostedTeamInfo -> hostedTeams(info.teamId) ?: return sendError(client, InvalidTeamServerError("Unknown team: ${info.teamId.value}"))
        }
        // client.team is still null here, so this only compares with the other coach's team.
        if (coaches.any { it.team?.id == team.id }) return sendError(client, InvalidTeamServerError("Both coaches chose team ${team.id.value}"))
        try {
            // Deserialized only to check the team against the rules and coach; the result is
            // dropped, and the team is rebuilt below once both sides have chosen.
            SerializedTeam.deserialize(rules, team, coach)
        } catch (e: Exception) {
            return sendError(client, InvalidTeamServerError(e.message ?: e.toString()))
        }
        client.team = team
        broadcast(TeamJoinedMessage(client.isHost, team, coach))
        val home = coaches.firstOrNull { it.isHost && it.team != null }
        val away = coaches.firstOrNull { !it.isHost && it.team != null }
        if (home == null || away == null) {
            // Only the choosing client is told to wait: the host gets WAIT_FOR_CLIENT, the guest
            // gets ACCEPT_GAME.
            sendState(client, P2PHostState.WAIT_FOR_CLIENT, P2PClientState.ACCEPT_GAME)
            return
        }
        val game = Game(
            SerializedTeam.deserialize(rules, home.team!!, home.coach!!),
            SerializedTeam.deserialize(rules, away.team!!, away.coach!!),
        )
        // Kept so that a coach who leaves and joins again plays the same side's team.
        runningTeams[true] = home.team!!
        runningTeams[false] = away.team!!
        // The engine is started with procedure before any client is told RUN_GAME.
        controller = GameEngineController(game, rules).also { it.start(procedure) }
        clients.forEach {
            if (it.spectator != null) it.connection.send(UpdateSpectatorStateMessage(SpectatorState.RUN_GAME))
            else sendState(it, P2PHostState.RUN_GAME, P2PClientState.RUN_GAME)
        }
    }

    private suspend fun sendState(client: JoinedClient, hostState: P2PHostState, clientState: P2PClientState) {
        // Host coaches get host states and every other client gets client states.
        client.connection.send(if (client.isHost) UpdateHostStateMessage(hostState) else UpdateClientStateMessage(clientState))
    }

    // Checks run in order: a game must be running, the index must be next, the acting team must
    // match, and the engine must accept the action. For example, after 20 synced actions an index
    // of 25 gets "Expected action 20, got 25".
    private suspend fun gameAction(client: JoinedClient, index: GameActionId, action: GameAction) {
        val controller = controller
        val coach = client.coach
        if (controller == null || coach == null) return sendError(client, ProtocolErrorServerError("No game runs for ${client.connection.username}"))
        // The next index equals the number of actions synced so far, because producers grows by
        // exactly one per accepted action.
        val expected = GameActionId(producers.size)
        if (index != expected) {
            return sendError(client, OutOfOrderGameActionServerError(index, "Expected action ${expected.value}, got ${index.value}"))
        }
        // When actionOwner returns null, no team check is made and either coach may act.
        val owner = controller.actionOwner()
        if (owner != null && owner != client.team?.id) {
            return sendError(client, InvalidGameActionOwnerServerError(index, "Team ${owner.value} must act"))
        }
        try {
            // Only InvalidGameStateException becomes a per-action error; any other exception
            // reaches run's catch and is sent as UnknownServerError.
            controller.handleAction(action)
        } catch (e: InvalidGameStateException) {
            return sendError(client, InvalidGameActionTypeServerError(index, e.message ?: e.toString()))
        }
        // Recorded only after the engine accepted the action. Refused actions leave the expected
        // index unchanged, and the broadcast reuses the client's index, which equals it.
        producers += coach.id
        broadcast(SyncGameActionMessage(coach.id, index, action))
    }

    private suspend fun leave(client: JoinedClient) {
        // A second leave for the same client, or a leave from a client that was never added, does
        // nothing.
        if (!clients.remove(client)) return
        client.spectator?.let { broadcast(SpectatorLeftMessage(it)) }
        client.coach?.let { broadcast(CoachLeftMessage(it)) }
        // Sent directly because the spectator was already removed, so broadcast no longer reaches
        // it. runningTeams is kept, so a leaving coach can rejoin.
        if (client.spectator != null) client.connection.send(UpdateSpectatorStateMessage(SpectatorState.DONE))
        client.connection.close()
    }

    companion object {
        val LOG: Logger = loggerInstance
    }
}
