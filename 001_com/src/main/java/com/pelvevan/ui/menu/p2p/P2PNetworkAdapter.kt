package com.pelvevan.ui.menu.p2p

import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.common.procedures.FullGame
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.rules.Rules
import com.pelvevan.net.GameClient
import com.pelvevan.net.GameId
import com.pelvevan.net.GameServer
import com.pelvevan.net.GameSession
import com.pelvevan.net.messages.CoachLeftMessage
import com.pelvevan.net.messages.P2PClientState
import com.pelvevan.net.messages.P2PHostState
import com.pelvevan.net.messages.P2PTeamInfo
import com.pelvevan.net.messages.ServerError
import com.pelvevan.net.messages.ServerMessage
import com.pelvevan.net.messages.SyncGameActionMessage
import com.pelvevan.net.messages.TeamJoinedMessage
import com.pelvevan.net.messages.UpdateClientStateMessage
import com.pelvevan.net.messages.UpdateHostStateMessage
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.GameScreen
import com.pelvevan.ui.menu.GameScreenModel
import com.pelvevan.ui.menu.hotseat.HotseatScreenModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The one game a P2P server holds; both coaches join it. */
val P2P_GAME_ID = GameId("p2p")

/**
 * A coach's end of a P2P game: the host runs the [GameServer] and joins it as the home coach, the
 * other coach joins it from the address the host gives. The server syncs every action to both in
 * the same order. The game screen plays on [game], this coach's copy: its own actions are taken
 * there and sent, the other coach's are taken there as the server syncs them.
 */
class P2PNetworkAdapter(private val scope: CoroutineScope, val rules: Rules = StandardBB2025Rules()) {
    val client = GameClient(rules)
    private var server: GameServer? = null
    private var isHost = false
    val homeTeam = MutableStateFlow<Team?>(null)
    val awayTeam = MutableStateFlow<Team?>(null)

    /** True once both coaches have chosen their team and the server runs the game. */
    val isGameRunning = MutableStateFlow(false)

    /** The number of actions the server has synced. */
    val syncedActions = MutableStateFlow(0)
    val error = MutableStateFlow<String?>(null)

    /** This coach's copy of the game, once it runs. */
    var game: GameEngineController? = null
        private set
    private var screenModel: GameScreenModel? = null

    /** This coach's actions, sent one at a time: the next once the server has synced the last. */
    private val outgoing = Channel<GameAction>(Channel.UNLIMITED)
    private val ownActionSynced = Channel<Unit>(Channel.UNLIMITED)

    /** Starts the server on [port] (0: any free port) and joins it as the home coach; returns the port. */
    suspend fun host(port: Int, coachName: String, team: Team): Int {
        val server = GameServer(GameSession(P2P_GAME_ID, rules), port).also { this.server = it }
        val actualPort = server.start()
        join("127.0.0.1", actualPort, coachName, team, isHost = true)
        return actualPort
    }

    suspend fun join(address: String, port: Int, coachName: String, team: Team, isHost: Boolean = false) {
        this.isHost = isHost
        client.joinAsCoach(address, port, P2P_GAME_ID, username(isHost), null, coachName, isHost, P2PTeamInfo(team))
        scope.launch { for (message in client.messages) handle(message) }
        scope.launch {
            for (action in outgoing) {
                client.sendAction(action)
                ownActionSynced.receive()
            }
        }
    }

    private fun username(isHost: Boolean) = if (isHost) "host" else "guest"

    private fun handle(message: ServerMessage) {
        when (message) {
            is TeamJoinedMessage -> (if (message.isHomeTeam) homeTeam else awayTeam).value = message.getTeam(rules)
            is SyncGameActionMessage -> {
                syncedActions.value++
                // This coach's own action is in its copy already, unless the game so far is replayed after a rejoin.
                if (message.producer == CoachId(username(isHost)) && (game?.actions?.size ?: 0) > message.serverIndex.value) {
                    ownActionSynced.trySend(Unit)
                } else {
                    game?.handleAction(message.action)
                    screenModel?.act()
                }
            }
            is UpdateHostStateMessage -> if (message.state == P2PHostState.RUN_GAME) startGame()
            is UpdateClientStateMessage -> if (message.state == P2PClientState.RUN_GAME) startGame()
            is CoachLeftMessage -> error.value = "${message.coach.name} left the game"
            is ServerError -> {
                error.value = message.message
                ownActionSynced.trySend(Unit)
            }
            else -> { }
        }
    }

    /** Both teams are known: this coach's copy of the game starts as the server's did. */
    private fun startGame() {
        game = GameEngineController(Game(homeTeam.value!!, awayTeam.value!!), rules).also { it.start(FullGame) }
        isGameRunning.value = true
    }

    /** Sends [action], taken on this coach's copy of the game, to the server. */
    fun sendAction(action: GameAction) {
        outgoing.trySend(action)
    }

    /** The game screen over this coach's copy of the game, once it runs. */
    fun openGameScreen(menuViewModel: MenuViewModel) {
        if (game != null) menuViewModel.navigator?.push(GameScreen(menuViewModel) { gameScreenModel(menuViewModel) })
    }

    /** The game screen's model: only this coach's team takes input there. */
    fun gameScreenModel(menuViewModel: MenuViewModel, scope: CoroutineScope? = null): GameScreenModel {
        val game = game!!
        val localTeam = (if (isHost) game.state.homeTeam else game.state.awayTeam).id
        return GameScreenModel(menuViewModel, game, HotseatScreenModel.standardSetup(), scope, localTeams = setOf(localTeam), onActionDone = ::sendAction)
            .also { screenModel = it }
    }

    fun close() {
        client.close()
        server?.stop()
    }
}
