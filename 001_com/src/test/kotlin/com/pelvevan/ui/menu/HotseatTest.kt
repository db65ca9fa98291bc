/*
 * Drives the hotseat set-up model and the game screen model the way a person would, through team
 * choices, clicks, context-menu titles and sidebar picks. It checks the game those actions
 * produce, the status text, the sidebars and the player card. game() builds a
 * Reavers-against-Marauders match with a Random seeded with 1. kickOff answers whichever kick-off
 * decision is current, and the tests call it until a team turn begins. Undo goes through the one
 * MenuViewModel both screen models receive. Tests that need coroutines pass a scope, or collect
 * flows themselves, and wait by yielding under a timeout.
 */
package com.pelvevan.ui.menu

import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.actions.DicePoolResultsSelected
import com.pelvevan.engine.actions.EndTurn
import com.pelvevan.engine.actions.PlayerActionSelected
import com.pelvevan.engine.commands.SetBallCarried
import com.pelvevan.engine.commands.SetPlayerLocation
import com.pelvevan.engine.common.procedures.KickOff
import com.pelvevan.engine.common.procedures.TeamTurn
import com.pelvevan.engine.model.CoachType
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerDogoutState
import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.ui.game.dialogs.BuyInducementsViewModel
import com.pelvevan.ui.game.view.ContextMenuUiState
import com.pelvevan.ui.game.view.SidebarEntryState
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.hotseat.HotseatScreenModel
import java.nio.file.Path
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import org.junit.jupiter.api.io.TempDir

class HotseatTest {
    /**
     * One menu per test instance, handed to every screen model built here; undo is asked of it.
     */
    private val menu = MenuViewModel("")

    /** Reavers (home) against Marauders (away), the shipped teams, with the given coaches. */
    private fun game(scope: CoroutineScope?, homeCoach: CoachType = CoachType.HUMAN): GameScreenModel {
        val hotseat = HotseatScreenModel(menu)
        // single throws unless exactly one shipped team has this name.
        hotseat.homeTeamModel.selectTeam(hotseat.homeTeamModel.availableTeams.value.single { it.name == "Riverside Reavers" })
        hotseat.awayTeamModel.selectTeam(hotseat.awayTeamModel.availableTeams.value.single { it.name == "Moorland Marauders" })
        hotseat.homeCoachModel.updatePlayerType(homeCoach)
        // createGame returns null while the set-up is not valid, so the !! fails if a team was not
        // taken.
        return GameScreenModel(menu, hotseat.createGame()!!, HotseatScreenModel.standardSetup(), scope, 0, Random(1))
    }

    /**
     * The cast throws while no context menu is open, and single needs exactly one option with that
     * title.
     */
    private fun GameScreenModel.choose(title: String) = (contextMenu.value as ContextMenuUiState).options.single { it.title == title }.command()

    /**
     * The cast throws for a player who is not on the pitch.
     */
    private fun GameScreenModel.click(player: Player) = squareClicked(player.location as PitchCoordinate)

    private fun Team.no(number: Int) = players.single { it.number == PlayerNo(number) }

    /** What a person does before a turn: the standard set-up, a kick to the middle of the other half, a touchback to the first player on the pitch. */
    private fun GameScreenModel.kickOff() {
        // SetUp is tested as a type, while PlaceKick and Touchback are compared as single objects.
        val node = controller.currentNode
        when {
            node is KickOff.SetUp -> choose("Standard set-up")
            // Row 7, and column 19 when the home team owns the kick or column 6 when the away team
            // does.
            node == KickOff.PlaceKick -> squareClicked(PitchCoordinate(if (controller.actionOwner() == game.homeTeam.id) 19 else 6, 7))
            // Gives the touchback to the first on-pitch player of the team owning the decision;
            // the !! fails if no one owns it.
            node == KickOff.Touchback -> click(game.getTeam(controller.actionOwner()!!).players.first { it.location is PitchCoordinate })
            else -> error("Not a kick-off decision: $node")
        }
    }

    @Test
    fun `the set-up offers the shipped teams and a team file, keeps one team to one coach and refuses to start without both`(@TempDir directory: Path) = runBlocking {
        val hotseat = HotseatScreenModel(menu)
        val teams = hotseat.homeTeamModel.availableTeams.value
        // With this order teams[1] is the Reavers and teams[0] the Marauders in the steps below.
        assertEquals(listOf("Moorland Marauders", "Riverside Reavers"), teams.map { it.name })
        hotseat.homeTeamModel.selectTeam(teams[1])
        // With only one side chosen the set-up is not valid and no game can be created.
        assertFalse(hotseat.isSetupValid.first())
        assertNull(hotseat.createGame())
        // the start page's away table never gets a team, so it shows its "No team data available."
        assertNull(withTimeoutOrNull(200) { hotseat.awayTeam.first() })
        assertEquals("Riverside Reavers", hotseat.homeTeam.first().model.name)

        // The team already held by the home side is refused, so the away side stays empty.
        hotseat.awayTeamModel.selectTeam(teams[1])
        assertNull(hotseat.awayTeamModel.selectedTeam.value)
        hotseat.awayTeamModel.selectTeam(teams[0])
        hotseat.awayCoachModel.updateCoachName("Zed")
        assertTrue(hotseat.isSetupValid.first())
        val game = assertNotNull(hotseat.createGame()).state
        assertEquals("Riverside Reavers" to "Moorland Marauders", game.homeTeam.name to game.awayTeam.name)
        assertEquals("Zed", game.awayTeam.coach.name)

        val loader = hotseat.awayTeamModel.loadFileModel
        loader.load(directory.resolve("bad.jrt").toFile().apply { writeText("no team") })
        // The loader reports the same message that AlmerexFiles raises when it reads the same
        // text.
        assertEquals(runCatching { AlmerexFiles.readTeamFile("no team") }.exceptionOrNull()!!.message, loader.fileError.value)
        val file = AlmerexFiles.readTeamFile(GameEngineController::class.java.getResource("/com/pelvevan/engine/bb2025/data/marauders.jrt")!!.readText())
        // Renamed so the loaded team can be told apart from the shipped Marauders.
        val renamed = file.copy(team = file.team.copy(name = "Marsh Marauders"))
        loader.load(directory.resolve("marsh.jrt").toFile().apply { writeText(AlmerexFiles.writeTeamFile(renamed)) })
        assertNull(loader.fileError.value)
        // A file that loads becomes that side's choice at once, and createGame uses it.
        assertEquals("Marsh Marauders", hotseat.awayTeamModel.selectedTeam.value?.name)
        assertEquals("Marsh Marauders", hotseat.createGame()!!.state.awayTeam.name)
    }

    @Test
    fun `two people play a move, a block with its dice chosen, undo, the end of the turn and a touchdown`() {
        // No scope: both coaches are people, so no computer turns run.
        val model = game(null)
        val home = model.game.homeTeam
        // kickOff runs at most five times, and only while the game is not yet at SelectPlayer.
        repeat(5) { if (model.controller.currentNode != TeamTurn.SelectPlayer) model.kickOff() }
        assertEquals(TeamActionMode.HOME_TEAM, model.teamActionMode.value)

        val catcher = home.no(4)
        val start = catcher.location
        model.click(catcher)
        model.choose("Move")
        model.squareClicked(PitchCoordinate(8, 5))
        assertEquals(PitchCoordinate(8, 5), catcher.location)
        // undoAction returns true once it has undone a step, and the catcher is back where he
        // began.
        assertTrue(menu.undoAction())
        assertEquals(start, catcher.location)
        model.click(catcher)
        // The catcher is picked again and his action ended, so the next pick starts a new action.
        model.choose("End action")

        val ogre = home.no(5)
        val lineman = model.game.awayTeam.no(7)
        model.click(ogre)
        model.choose("Block")
        model.click(lineman)
        // The re-roll menu shows only in some cases, so it is declined only when it is open.
        if (model.contextMenu.value is ContextMenuUiState) model.choose("No re-roll")
        val dialog = assertNotNull(model.dialogsViewModel.dialog.value)
        // One pool of two block dice; the first die's result is the one kept.
        assertEquals(2, dialog.dice.single().second.dice.size)
        val kept = dialog.dice.single().second.dice.first().result
        // Choice index 0 names the only pool, and the kept result is sent as its single selection.
        model.dialogsViewModel.userActionSelected(dialog.nextActionId, DicePoolResultsSelected(listOf(com.pelvevan.engine.actions.DicePoolChoice(0, listOf(com.pelvevan.engine.actions.DicePoolChoice.SelectedDiceRoll(kept))))))
        assertNull(model.dialogsViewModel.dialog.value)
        // The choice reaches the engine as a recorded delta.
        assertTrue(model.controller.deltas.any { it.action is DicePoolResultsSelected })

        // Each endTurn hands play to the other side, so two calls bring it back to the home team.
        model.endTurn()
        assertEquals(TeamActionMode.AWAY_TEAM, model.teamActionMode.value)
        model.endTurn()
        assertEquals(TeamActionMode.HOME_TEAM, model.teamActionMode.value)

        // Falls back to number 1 when number 2 is not standing.
        val scorer = home.no(2).takeIf { it.isStanding } ?: home.no(1)
        // The commands run straight on the game, outside the controller, to put the scorer on (24,
        // 0) holding the ball before the move to (25, 0).
        SetPlayerLocation(scorer, PitchCoordinate(24, 0)).execute(model.game)
        SetBallCarried(model.game.ball, scorer).execute(model.game)
        model.click(scorer)
        model.choose("Move")
        model.squareClicked(PitchCoordinate(25, 0))
        // The status text is passed as the message, so a failure shows what it read.
        assertTrue(model.uiState.value.gameStatusText.startsWith("Riverside Reavers 1 - 0 "), model.uiState.value.gameStatusText)
    }

    @Test
    fun `a team coached by the computer plays its own turns until the person's turn`() = runBlocking<Unit> { withTimeout(60_000) {
        // A new Job with no parent, on the runBlocking thread: the computer's coroutines run only
        // when the test yields, and cancelling the scope stops them without touching the test's
        // own job.
        val scope = CoroutineScope(coroutineContext + Job())
        val model = game(scope, homeCoach = CoachType.COMPUTER)
        val home = model.game.homeTeam
        var guard = 0
        // guard allows at most ten rounds, so a stuck game fails the assertion instead of looping;
        // the loop stops once the home team reaches turn 2.
        while (home.turnData.turnNo < 2 && guard++ < 10) {
            while (model.isComputerToAct) yield()
            // The person, coaching away, ends each turn at once or answers the kick-off decisions.
            if (model.controller.currentNode == TeamTurn.SelectPlayer) model.endTurn() else model.kickOff()
        }
        assertEquals(2, home.turnData.turnNo)
        // Both an EndTurn and a player action owned by the home team show that the computer played
        // its turn itself.
        assertTrue(model.controller.deltas.any { it.owner == home.id && it.action == EndTurn })
        assertTrue(model.controller.deltas.any { it.owner == home.id && it.action is PlayerActionSelected })
        // Fails only if undo succeeds and the last delta left is the home team's.
        assertFalse(menu.undoAction() && model.controller.deltas.last().owner == home.id)
        // Stops the computer's coroutines so runBlocking can return.
        scope.cancel()
    } }

    @Test
    fun `the sidebars list each team's players in their states and the card shows the player pointed at, else the one picked`() = runBlocking {
        // No kick-off is played, so the game is still in the set-up.
        val model = game(null)
        // The team that owns the current decision is the one setting up; the other waits.
        val setting = model.game.getTeam(model.controller.actionOwner()!!)
        val other = listOf(model.game.homeTeam, model.game.awayTeam).single { it != setting }
        // Eleven entries numbered 1 to 11; the !! fails on an empty slot.
        assertEquals((1..11).toList(), model.sidebar(setting).map { it!!.number.value })
        assertEquals(setOf(SidebarEntryState.READY), model.sidebar(setting).map { it!!.state }.toSet())
        assertEquals(setOf(SidebarEntryState.NOT_READY), model.sidebar(other).map { it!!.state }.toSet())

        val thrower = setting.no(3)
        model.sidebarPlayerClicked(thrower)
        // Index 2 is number 3, because the entries are in number order.
        assertEquals(SidebarEntryState.ACTIVE, model.sidebar(setting)[2]!!.state)
        assertEquals(thrower, model.playerCard.first().model)
        // Pointing at a player puts him on the card in place of the picked thrower.
        model.hoverPlayerFlow.value = other.no(5).id
        assertEquals(other.no(5), model.playerCard.first().model)
        // The state is set directly on the model, and the next sidebar call already shows number 4
        // as not ready.
        setting.no(4).state = PlayerDogoutState.KNOCKED_OUT
        assertEquals(SidebarEntryState.NOT_READY, model.sidebar(setting)[3]!!.state)
    }

    @Test
    fun `a pick on the pitch turns his row green and shows his card at once, and he stays picked for the editor after his action until the next pick`() = runBlocking {
        val model = game(null)
        repeat(5) { if (model.controller.currentNode != TeamTurn.SelectPlayer) model.kickOff() }
        var shown: Player? = null
        // The card is collected from here on, as the screen does: first the player pointed at, then none.
        model.hoverPlayerFlow.value = model.game.homeTeam.no(1).id
        // The collector is a child of runBlocking on its thread, so it runs only when the test
        // yields.
        val card = launch { model.playerCard.collect { shown = it.model } }
        withTimeout(5_000) { while (shown != model.game.homeTeam.no(1)) yield() }
        model.hoverPlayerFlow.value = null
        // The card takes that before the pick: it then shows only what the pick itself sends.
        repeat(10) { yield() }
        // Clicks a player, waits up to five seconds for the card to show him, then checks his
        // sidebar row is active.
        suspend fun picked(player: Player) {
            model.click(player)
            withTimeout(5_000) { while (shown != player) yield() }
            assertEquals(SidebarEntryState.ACTIVE, model.sidebar(player.team).single { it!!.model == player }!!.state)
        }
        val catcher = model.game.homeTeam.no(4)
        picked(catcher)
        // The second click on the catcher opens his menu so his action can be ended.
        model.click(catcher)
        model.choose("End action")
        model.endTurn()
        // Edit Player opens the editor of the player last picked.
        assertEquals(catcher, model.selectedPlayer)

        // After the turn ends, picking an away player moves the card to him, and the catcher's row
        // is no longer active.
        picked(model.game.awayTeam.no(7))
        assertEquals(SidebarEntryState.NOT_READY, model.sidebar(catcher.team).single { it!!.model == catcher }!!.state)
        // Without this, runBlocking would keep waiting for the collecting child.
        card.cancel()
    }

    @Test
    fun `a star player bought for the game is set up from the reserves`() {
        val hotseat = HotseatScreenModel(menu)
        hotseat.homeTeamModel.selectTeam(hotseat.homeTeamModel.availableTeams.value.single { it.name == "Riverside Reavers" })
        hotseat.awayTeamModel.selectTeam(hotseat.awayTeamModel.availableTeams.value.single { it.name == "Moorland Marauders" })
        val file = hotseat.homeTeamModel.selectedTeam.value!!.file
        // The shop starts from the home team's file, and its budget is worked out against the away
        // team.
        val shop = BuyInducementsViewModel(file.team, BuyInducementsViewModel.budget(file.team, hotseat.awayTeamModel.selectedTeam.value!!.file.team))
        shop.toggleGroupItem(shop.starPlayers.first())
        // The game is built from the home file with its team replaced by what the shop bought.
        val model = GameScreenModel(menu, hotseat.createGame(file.copy(team = shop.buy()))!!, HotseatScreenModel.standardSetup(), null, 0, Random(1))
        val home = model.game.homeTeam
        // If the away team sets up first, it takes the standard set-up so the decision passes to
        // the home team.
        if (model.controller.actionOwner() != home.id) model.choose("Standard set-up")
        // single fails unless exactly one home player has number 12.
        val star = home.no(12)

        // A sidebar pick followed by a square click places him there.
        model.sidebarPlayerClicked(star)
        model.squareClicked(PitchCoordinate(12, 5))
        assertEquals(PitchCoordinate(12, 5), star.location)
        // the standard set-up then puts a twelfth player on, which the end of the set-up refuses
        model.choose("Standard set-up")
        // Still setting up and still the home team's decision: the set-up did not end.
        assertTrue(model.isSettingUp && model.controller.actionOwner() == home.id)
        // Undo takes back the standard set-up's placements.
        assertTrue(menu.undoAction())
        // Leaving the mode shows no message, so the eleven players now on the pitch, the star
        // among them, are accepted.
        model.exitMovePlayersFreelyMode()
        assertNull(model.message.value)
        assertEquals(11, home.players.count { it.location is PitchCoordinate })
        assertEquals(PitchCoordinate(12, 5), star.location)
    }
}
