package com.pelvevan.ui.menu.components.teamselector

import com.pelvevan.engine.GameEngineController
import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.model.Coach
import com.pelvevan.engine.model.CoachId
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.serialization.AlmerexFiles
import com.pelvevan.engine.serialization.AlmerexTeamFile
import com.pelvevan.engine.serialization.FILE_EXTENSION_TEAM_FILE
import com.pelvevan.engine.serialization.SerializedTeam
import com.pelvevan.ui.game.model.ModelRef
import com.pelvevan.ui.menu.components.TeamInfo
import com.pelvevan.ui.menu.components.setup.LoadFileComponentModel
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The teams a coach can choose from: the team files the engine ships and those loaded from disk.
 * [unavailableTeam] is the one the other coach has taken.
 */
class SelectTeamComponentModel(
    private val rules: Rules = StandardBB2025Rules(),
    private val onTeamSelected: (TeamInfo?) -> Unit = {},
) {
    val availableTeams = MutableStateFlow(shippedTeams().map { teamInfo(it) })
    val unavailableTeam = MutableStateFlow<TeamInfo?>(null)
    val selectedTeam = MutableStateFlow<TeamInfo?>(null)
    val showLoadTeamFromFileDialog = MutableStateFlow(false)
    val showImportFumbblTeamDialog = MutableStateFlow(false)
    val showImportTourPlayTeamDialog = MutableStateFlow(false)

    /**
     * A team file from disk, read by the engine; a file it refuses shows the engine's message.
     */
    val loadFileModel = LoadFileComponentModel("Select Team File", FILE_EXTENSION_TEAM_FILE) { text -> addTeam(AlmerexFiles.readTeamFile(text)) }

    /**
     * A team loaded from disk or imported from a web site joins the list, in place of one with its
     * id, and is chosen.
     */
    fun addTeam(file: AlmerexTeamFile) {
        val team = teamInfo(file)
        availableTeams.value = availableTeams.value.filter { it.file.team.id != team.file.team.id } + team
        selectTeam(team)
    }

    fun selectTeam(team: TeamInfo?) {
        if (team != null && team.file.team.id == unavailableTeam.value?.file?.team?.id) return
        selectedTeam.value = team
        onTeamSelected(team)
    }

    private fun teamInfo(file: AlmerexTeamFile): TeamInfo =
        TeamInfo(file.team.name, file, ModelRef(file.team.id, SerializedTeam.deserialize(rules, file.team, Coach(CoachId(""), ""))))

    companion object {
        private const val DATA = "/com/pelvevan/engine/bb2025/data"

        /**
         * The .jrt files in the engine's data folder, read in name order.
         */
        fun shippedTeams(): List<AlmerexTeamFile> {
            val uri = GameEngineController::class.java.getResource(DATA)!!.toURI()
            val folder = if (uri.scheme == "jar") {
                val fileSystem = runCatching { FileSystems.getFileSystem(uri) }.getOrElse { FileSystems.newFileSystem(uri, emptyMap<String, Any>()) }
                fileSystem.getPath(DATA)
            } else {
                Paths.get(uri)
            }
            return Files.list(folder).use { files -> files.filter { it.fileName.toString().endsWith(".$FILE_EXTENSION_TEAM_FILE") }.sorted().toList() }
                .map { AlmerexFiles.readTeamFile(Files.readString(it)) }
        }
    }
}
