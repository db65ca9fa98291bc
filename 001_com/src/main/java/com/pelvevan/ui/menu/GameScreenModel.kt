package com.pelvevan.ui.menu

import cafe.adriel.voyager.core.model.screenModelScope
import com.almerex.generated.SettingsKeys
import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.actions.Cancel
import com.pelvevan.engine.actions.Confirm
import com.pelvevan.engine.actions.D16Result
import com.pelvevan.engine.actions.D3Result
import com.pelvevan.engine.actions.D6Result
import com.pelvevan.engine.actions.D8Result
import com.pelvevan.engine.actions.DBlockResult
import com.pelvevan.engine.actions.DicePoolChoice
import com.pelvevan.engine.actions.DicePoolResultsSelected
import com.pelvevan.engine.actions.DiceRollResults
import com.pelvevan.engine.actions.EndTurn
import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.GameActionId
import com.pelvevan.engine.actions.NoRerollSelected
import com.pelvevan.engine.actions.PassTypeSelected
import com.pelvevan.engine.actions.PitchSquareSelected
import com.pelvevan.engine.actions.PlayerActionSelected
import com.pelvevan.engine.actions.PlayerDeselected
import com.pelvevan.engine.actions.PlayerSelected
import com.pelvevan.engine.actions.RerollSourceSelected
import com.pelvevan.engine.common.context.BlockContext
import com.pelvevan.engine.common.context.KickOffContext
import com.pelvevan.engine.common.procedures.KickOff
import com.pelvevan.engine.model.Availability
import com.pelvevan.engine.model.CoachType
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.PlayerId
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.DiceRollType
import com.pelvevan.engine.rules.common.actions.PassType
import com.pelvevan.engine.rules.common.actions.PlayerSpecialActionType
import com.pelvevan.engine.rules.common.actions.PlayerStandardActionType
import com.pelvevan.engine.rules.common.procedures.DBlockDieRoll
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.engine.serialization.AlmerexSetupFile
import com.pelvevan.ui.SETTINGS_MANAGER
import com.pelvevan.ui.words
import com.pelvevan.ui.game.UiGameSnapshot
import com.pelvevan.ui.game.animations.AnimationQueue
import com.pelvevan.ui.game.dialogs.DicePool
import com.pelvevan.ui.game.dialogs.DicePoolUserInputDialog
import com.pelvevan.ui.game.model.UiPlayerCard
import com.pelvevan.ui.game.model.UiSidebarPlayer
import com.pelvevan.ui.game.model.ModelRef
import com.pelvevan.ui.game.view.SidebarEntryState
import com.pelvevan.ui.game.view.ContextMenuOption
import com.pelvevan.ui.game.view.ContextMenuUiState
import com.pelvevan.ui.game.view.ContextWheelUiState
import com.pelvevan.ui.game.view.NoContextMenu
import com.pelvevan.ui.game.viewmodel.DialogsViewModel
import com.pelvevan.ui.game.viewmodel.ActionWheelViewModel
import com.pelvevan.ui.game.viewmodel.ExtraActions
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.game.viewmodel.PitchViewModel
import com.pelvevan.ui.game.viewmodel.UiSidebarData
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * A game played on this machine through the engine's runner. The client rolls the dice that the
 * engine waits for; a coach's decisions come from clicks on the pitch, the context menu, the
 * dice-pool dialog and the buttons, or, for a team coached by the computer, from [playComputer],
 * which tries the actions it can think of until the engine takes one.
 */
class GameScreenModel(
    private val menuViewModel: MenuViewModel,
    val controller: GameEngineController,
    private val setup: AlmerexSetupFile,
    scope: CoroutineScope? = null,
    private val computerDelayMillis: Long = 400,
    private val random: Random = Random.Default,
    private val localTeams: Set<TeamId>? = null,
    private val onActionDone: (GameAction) -> Unit = {},
) : AlmerexScreenModel {
    private val scope = scope ?: screenModelScope
    val game get() = controller.state
    val uiState = MutableStateFlow(UiGameSnapshot.of(controller))
    val dialogsViewModel = DialogsViewModel(this)
    val teamActionMode = MutableStateFlow(TeamActionMode.NONE)
    val gameStatusTitle = MutableStateFlow("")
    val isGameStatusBoxEnabled = MutableStateFlow(false)
    val gameStatusBoxTitle = MutableStateFlow("")
    val selectedPlayersInUi = mutableSetOf<PlayerId>()
    val message = MutableStateFlow<String?>(null)
    val lastReport = MutableStateFlow("")
    val contextMenu = MutableStateFlow<ContextWheelUiState>(NoContextMenu)
    val actionWheelViewModel = ActionWheelViewModel { if (!isComputerToAct && !isRemoteToAct) act(it) }
    val animations = AnimationQueue { SETTINGS_MANAGER.getBoolean(SettingsKeys.ALMEREX_UI_ENABLE_ANIMATIONS_VALUE, true) }
    val pitchViewModel = PitchViewModel(controller.rules, uiState, actionWheelViewModel, animations)
    /** The player under the pointer in a sidebar: the card shows him, else [selectedPlayer]. */
    val hoverPlayerFlow = MutableStateFlow<PlayerId?>(null)
    /** [selectedPlayer] as the game was last shown, so that a pick redraws the sidebars and the card. */
    val selectedPlayerId = MutableStateFlow<PlayerId?>(null)
    val playerCard: Flow<UiPlayerCard> =
        PlayerRefFlow(combine(hoverPlayerFlow, uiState, selectedPlayerId) { hover, _, selected -> hover ?: selected }, this).filterNotNull().map { UiPlayerCard(it) }
    /** The player last picked, on the pitch or in a sidebar; he stays picked after his action until the next pick. */
    private var picked: PlayerId? = null
    private var shownDeltas = 0
    private var computerJob: Job? = null

    /** The actions the client rolled itself: undo takes them back together with the decision before them. */
    private val rolled = mutableSetOf<GameActionId>()

    init {
        menuViewModel.undoHandler = ::undo
        advance()
    }

    override fun onDispose() {
        computerJob?.cancel()
        menuViewModel.undoHandler = null
    }

    val nextActionId: GameActionId get() = controller.deltas.lastOrNull()?.id?.next() ?: GameActionId(0)

    val isComputerToAct: Boolean
        get() = controller.isWaitingForAction && controller.actionOwner()?.let { game.getTeam(it).coach.type == CoachType.COMPUTER } == true

    /**
     * In a game over the network ([localTeams] set), true while the other coach must act; the home
     * coach rolls what belongs to no team. The other coach's actions come from the server, which
     * [onActionDone] tells each action taken here.
     */
    private val isRemoteToAct: Boolean
        get() = localTeams != null && controller.isWaitingForAction && (controller.actionOwner() ?: game.homeTeam.id) !in localTeams

    /**
     * A click on a square: the player on it is selected, else the square; a click on the acting
     * player that the engine takes neither way opens the menu of what he can do instead.
     */
    fun squareClicked(square: PitchCoordinate) {
        if (isComputerToAct || isRemoteToAct) return
        contextMenu.value = NoContextMenu
        message.value = null
        val player = game.getPlayerAt(square)
        val refused = listOfNotNull(player?.let { PlayerSelected(it) }, PitchSquareSelected(square.x, square.y)).map { action ->
            if (tryAction(action)) {
                advance(square)
                return
            }
            refusal(action)
        }
        if (player != null && player == game.activePlayer) {
            val options = offeredOptions(withEndOfAction = true)
            if (options.isNotEmpty()) return showMenu(square, options)
        }
        message.value = refused.first()
    }

    /** The player acting, or the one picked to be set up, else the one picked last. */
    val selectedPlayer: Player?
        get() = game.activePlayer ?: game.contexts.getContext(KickOffContext::class)?.selectedPlayer ?: picked?.let(game::getPlayerById)

    val isSettingUp: Boolean get() = controller.currentNode is KickOff.SetUp

    /**
     * [team]'s players as its sidebar lists them: the one [selected] is active; while his team acts
     * a player who may still act is ready, and in its set-up also one in the reserves.
     */
    fun sidebar(team: Team, selected: PlayerId? = selectedPlayerId.value): UiSidebarData = UiSidebarData.fixed(team, team.players.map { player ->
        val onPitch = player.location is PitchCoordinate
        val state = when {
            player.id == selected -> SidebarEntryState.ACTIVE
            controller.actionOwner() != team.id -> SidebarEntryState.NOT_READY
            isSettingUp && (onPitch || player.state == PlayerDogoutState.RESERVE) -> SidebarEntryState.READY
            onPitch && player.availability == Availability.AVAILABLE -> SidebarEntryState.READY
            else -> SidebarEntryState.NOT_READY
        }
        UiSidebarPlayer(ModelRef(player.id, player), state)
    })

    /**
     * A click on a player in a sidebar: one on the pitch as a click on his square, else he is
     * selected, e.g. a reserve to be set up on the square clicked next.
     */
    fun sidebarPlayerClicked(player: Player) {
        (player.location as? PitchCoordinate)?.let { return squareClicked(it) }
        if (!isComputerToAct && !isRemoteToAct) act(PlayerSelected(player))
    }

    /** Ends the set-up, in which the coach places his players freely; the engine checks it. */
    fun exitMovePlayersFreelyMode() {
        if (!isComputerToAct && !isRemoteToAct) act(EndTurn)
    }

    /**
     * Ends the turn, and first the action of the player who is acting.
     */
    fun endTurn() {
        if (!isComputerToAct && !isRemoteToAct) act(*listOfNotNull(game.activePlayer?.let { PlayerDeselected(it) }, EndTurn).toTypedArray())
    }

    /**
     * Applies [actions] in order, then rolls the dice the engine waits for; a refused action shows the engine's message.
     */
    fun act(vararg actions: GameAction) {
        contextMenu.value = NoContextMenu
        message.value = null
        for (action in actions) {
            if (!tryAction(action)) {
                message.value = refusal(action)
                break
            }
        }
        advance()
    }

    fun act(actions: ExtraActions) {
        if (actions.id == nextActionId) act(*actions.actions.toTypedArray())
    }

    /**
     * Takes back the coach's last decision and the dice rolled after it (Ctrl+Z); false when there
     * is none to take back or the rules refuse.
     */
    fun undo(): Boolean {
        if (isComputerToAct || localTeams != null) return false
        val decision = controller.deltas.lastOrNull { it.id !in rolled } ?: return false
        if (decision.action == null || decision.owner?.let { game.getTeam(it).coach.type } == CoachType.COMPUTER) return false
        while (controller.deltas.last() !== decision) rolled -= controller.undo()?.id ?: return false
        controller.undo() ?: return false
        contextMenu.value = NoContextMenu
        message.value = null
        refresh(undo = true)
        offerChoices(null)
        return true
    }

    private fun tryAction(action: GameAction): Boolean = runCatching { controller.handleAction(action) }.isSuccess.also {
        if (it) onActionDone(action)
        if (it && action is PlayerSelected) picked = action.playerId
    }

    private fun refusal(action: GameAction): String =
        runCatching { controller.handleAction(action); controller.undo() }.exceptionOrNull()?.message ?: "$action"

    /** True if the engine takes [action] now; the game is left as it was. */
    private fun accepts(action: GameAction): Boolean = runCatching { controller.handleAction(action) }.isSuccess && controller.undo() != null

    private fun advance(anchor: PitchCoordinate? = null) {
        rollDice()
        refresh()
        if (isComputerToAct) {
            if (computerJob?.isActive != true) computerJob = scope.launch { playComputer() }
        } else if (!isRemoteToAct) {
            offerChoices(anchor)
        }
    }

    private fun rollDice() {
        while (controller.isWaitingForAction && !isRemoteToAct) {
            diceToTry().firstOrNull { tryAction(it) } ?: return
            rolled += controller.deltas.last().id
        }
    }

    /** The dice forms the engine's rolls take, with random values. */
    private fun diceToTry(): List<GameAction> {
        fun d(sides: Int) = random.nextInt(1, sides + 1)
        return listOf(
            D6Result(d(6)), D8Result(d(8)), D3Result(d(3)), D16Result(d(16)),
            DiceRollResults(D6Result(d(6)), D6Result(d(6))),
            DiceRollResults(D3Result(d(3)), D3Result(d(3))),
            DiceRollResults(D8Result(d(8)), D6Result(d(6))),
            DiceRollResults(D8Result(d(8)), D8Result(d(8)), D8Result(d(8))),
        ) + (1..3).map { count -> DiceRollResults(List(count) { DBlockResult(d(6)) }) }
    }

    /** Shows the game as it stands; [undo] when an action was just taken back (the action wheel stands at once). */
    private fun refresh(undo: Boolean = false) {
        controller.deltas.drop(shownDeltas).forEach { animations.onDelta(it, uiState.value.ball, game) }
        shownDeltas = controller.deltas.size
        uiState.value = UiGameSnapshot.of(controller)
        selectedPlayerId.value = selectedPlayer?.id
        // Unconfined: the titles are set before this returns.
        scope.launch(Dispatchers.Unconfined) { GameSnapshotCollector(this@GameScreenModel).emit(uiState.value) }
        actionWheelViewModel.update(game, undo)
        val rolledBlock = game.contexts.getContext(BlockContext::class)?.takeIf { it.result == null && it.roll.isNotEmpty() }
        lastReport.value = rolledBlock?.let { "Block dice: " + it.roll.joinToString { die -> die.result.blockResult.name } } ?: game.reports.lastOrNull().orEmpty()
        val owner = controller.actionOwner()?.takeIf { controller.isWaitingForAction }
        teamActionMode.value = when (owner) {
            null -> TeamActionMode.NONE
            game.homeTeam.id -> TeamActionMode.HOME_TEAM
            else -> TeamActionMode.AWAY_TEAM
        }
    }

    /**
     * Asks the coach whose decision it is, unless the action wheel asks it: the block dice in the
     * dice-pool dialog, or the choices that no click gives in the context menu.
     */
    private fun offerChoices(anchor: PitchCoordinate?) {
        if (actionWheelViewModel.observe().value != null) return
        dialogsViewModel.dialog.value = blockDiceDialog()
        if (dialogsViewModel.dialog.value != null) return
        val options = offeredOptions(withEndOfAction = false)
        if (options.isNotEmpty()) showMenu(anchor ?: game.activePlayer?.location as? PitchCoordinate, options)
    }

    private fun showMenu(anchor: PitchCoordinate?, options: List<ContextMenuOption>) {
        contextMenu.value = ContextMenuUiState(anchor ?: PitchCoordinate(controller.rules.fieldWidth / 2, 0), options)
    }

    private fun blockDice(): List<DBlockDieRoll> = game.contexts.getContext(BlockContext::class)?.roll.orEmpty()

    private fun blockDiceDialog(): DicePoolUserInputDialog? {
        val dice = blockDice().takeIf { it.size > 1 } ?: return null
        if (!accepts(keep(dice.first()))) return null
        val context = game.getContext<BlockContext>()
        return DicePoolUserInputDialog(
            dice = listOf(DiceRollType.BLOCK to DicePool(0, dice)),
            owner = game.getTeam(controller.actionOwner()!!),
            dialogTitle = "Block",
            message = "${context.attacker.name} blocks ${context.defender.name}: choose the die to keep.",
            nextActionId = nextActionId,
        )
    }

    private fun keep(die: DBlockDieRoll) = DicePoolResultsSelected(listOf(DicePoolChoice(0, listOf(DicePoolChoice.SelectedDiceRoll(die.result)))))

    /** The decisions the engine takes now that no click on the pitch gives, each under its title. */
    private fun offeredOptions(withEndOfAction: Boolean): List<ContextMenuOption> =
        menuActions(withEndOfAction).filter { (_, actions) -> accepts(actions.actions.first()) }
            .map { (title, actions) -> ContextMenuOption(title) { act(actions) } }

    private fun menuActions(withEndOfAction: Boolean): List<Pair<String, ExtraActions>> {
        val id = nextActionId
        fun one(title: String, action: GameAction) = title to ExtraActions(id, listOf(action))
        val acting = game.activePlayer
        val rollType = controller.currentProcedure?.rollType ?: game.rerollContextOrNull?.type
        val sources = if (acting != null && rollType != null) controller.rules.getAvailableRerollSources(game, acting, rollType) else emptyList()
        val owner = controller.actionOwner()?.let { game.getTeam(it) }
        return PlayerStandardActionType.entries.map { one(it.words(), PlayerActionSelected(it)) } +
            PlayerSpecialActionType.entries.map { one(it.words(), PlayerActionSelected(it)) } +
            PassType.entries.map { one("${it.words()} pass", PassTypeSelected(it)) } +
            sources.map { one(it.rerollDescription, RerollSourceSelected(it.rerollSourceId)) } +
            listOf(one("No re-roll", NoRerollSelected()), one("Yes", Confirm), one("No", Cancel)) +
            listOfNotNull(owner?.takeIf { controller.currentNode is KickOff.SetUp }?.let { "Standard set-up" to ExtraActions(id, AlmerexFiles.setupActions(controller.rules, it, setup)) }) +
            if (withEndOfAction && acting != null) listOf(one("End action", PlayerDeselected(acting)), one("Cancel", Cancel)) else emptyList()
    }

    /**
     * The computer's turns: until a person's decision is due, it tries the actions it can think
     * of in a random order (the set-up first, the end of the turn or of a player's action now and
     * then) and keeps the first one the engine takes.
     */
    suspend fun playComputer() {
        var tries = 0
        while (isComputerToAct) {
            delay(computerDelayMillis)
            val taken = computerActions(tries++ > 80).firstOrNull { it.actions.isNotEmpty() && accepts(it.actions.first()) }
            if (taken == null) {
                message.value = "The computer finds no action at ${controller.currentNode}"
                break
            }
            taken.actions.forEach { tryAction(it) }
            if (controller.deltas.lastOrNull()?.action == EndTurn) tries = 0
            rollDice()
            refresh()
        }
        refresh()
        if (!isComputerToAct) offerChoices(null)
    }

    private fun computerActions(hurry: Boolean): List<ExtraActions> {
        val id = nextActionId
        val acting = game.activePlayer
        val rules = controller.rules
        val owner = controller.actionOwner()?.let { game.getTeam(it) }
        fun squaresAround(player: Player?) = (player?.location as? PitchCoordinate)?.let { at ->
            (-1..1).flatMap { dx -> (-1..1).map { dy -> PitchCoordinate(at.x + dx, at.y + dy) } }.filter { it != at && it.isOnPitch(rules) }
        }.orEmpty()
        val clicks = owner?.players.orEmpty().filter { it.availability == Availability.AVAILABLE }.map { PlayerSelected(it) } +
            squaresAround(acting).map { game.getPlayerAt(it)?.let { player -> PlayerSelected(player) } ?: PitchSquareSelected(it.x, it.y) } +
            List(6) { PitchSquareSelected(random.nextInt(rules.fieldWidth), random.nextInt(rules.fieldHeight)) } +
            blockDice().map(::keep)
        val choices = menuActions(withEndOfAction = false).map { it.second }
        val setUp = choices.filter { it.actions.size > 1 }
        val ends = listOfNotNull(EndTurn, acting?.let { PlayerDeselected(it) }).map { ExtraActions(id, listOf(it)) }
        val others = ((choices - setUp.toSet()) + clicks.map { ExtraActions(id, listOf(it)) }).shuffled(random)
        return setUp + if (hurry || random.nextInt(4) == 0) ends + others else others + ends
    }
}
