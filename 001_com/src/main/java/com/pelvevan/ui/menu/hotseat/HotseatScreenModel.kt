package com.pelvevan.ui.menu.hotseat

import cafe.adriel.voyager.navigator.Navigator
import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.model.Team
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.engine.serialization.AlmerexTeamFile
import com.pelvevan.ui.game.view.BuyInducementsScreen
import com.pelvevan.ui.game.model.ModelRef
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.AlmerexScreenModel
import com.pelvevan.ui.menu.GameScreen
import com.pelvevan.ui.menu.GameScreenModel
import com.pelvevan.ui.menu.components.coach.CoachSetupComponentModel
import com.pelvevan.ui.menu.components.setup.InducementsSetupComponentModel
import com.pelvevan.ui.menu.components.teamselector.SelectTeamComponentModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull

/**
 * A game of two coaches at this machine: each chooses a team (one the other has not taken) and
 * says who coaches it; the game starts once both teams are chosen.
 */
class HotseatScreenModel(private val menuViewModel: MenuViewModel) : AlmerexScreenModel {
    private val rules = StandardBB2025Rules()
    val homeTeamModel: SelectTeamComponentModel = SelectTeamComponentModel(rules) { awayTeamModel.unavailableTeam.value = it }
    val awayTeamModel: SelectTeamComponentModel = SelectTeamComponentModel(rules) { homeTeamModel.unavailableTeam.value = it }
    val homeCoachModel = CoachSetupComponentModel(menuViewModel)
    val awayCoachModel = CoachSetupComponentModel(menuViewModel)
    val inducementsModel = InducementsSetupComponentModel(rules)
    val homeTeam: Flow<ModelRef<Team>> = HomeTeamDataFlow(homeTeamModel.selectedTeam.filterNotNull())
    val awayTeam: Flow<ModelRef<Team>> = AwayTeamDataFlow(awayTeamModel.selectedTeam.filterNotNull())
    val isSetupValid: Flow<Boolean> = combine(homeTeamModel.selectedTeam, awayTeamModel.selectedTeam) { home, away -> home != null && away != null }

    /**
     * The game of the chosen teams under their coaches, built by the engine's game-file code and
     * started at its pre-game; null while a team is missing.
     */
    fun createGame(
        homeFile: AlmerexTeamFile? = homeTeamModel.selectedTeam.value?.file,
        awayFile: AlmerexTeamFile? = awayTeamModel.selectedTeam.value?.file,
    ): GameEngineController? {
        val home = homeFile ?: return null
        val away = awayFile ?: return null
        val homeCoach = Coach(CoachId("home"), homeCoachModel.coachName.value, homeCoachModel.coachType.value)
        val awayCoach = Coach(CoachId("away"), awayCoachModel.coachName.value, awayCoachModel.coachType.value)
        val game = AlmerexFiles.buildGame(rules, home, homeCoach, away, awayCoach)
        return GameEngineController(game, rules).also { it.start(rules.rootProcedure) }
    }

    /**
     * The coaches buy the inducements switched on for this game, then the game starts with what they bought.
     */
    fun startGame(navigator: Navigator) {
        val home = homeTeamModel.selectedTeam.value ?: return
        val away = awayTeamModel.selectedTeam.value ?: return
        navigator.push(BuyInducementsScreen(menuViewModel, home.file, away.file, inducementsModel::isEnabled, rules.inducements) { homeFile, awayFile ->
            val controller = createGame(homeFile, awayFile) ?: return@BuyInducementsScreen
            navigator.replace(GameScreen(menuViewModel) { GameScreenModel(menuViewModel, controller, standardSetup()) })
        })
    }

    companion object {
        fun standardSetup() = AlmerexFiles.readSetupFile(GameEngineController::class.java.getResource("/com/pelvevan/engine/bb2025/data/standard.jrs")!!.readText())
    }
}
