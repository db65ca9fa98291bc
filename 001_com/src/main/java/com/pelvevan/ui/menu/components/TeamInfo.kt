package com.pelvevan.ui.menu.components

import com.pelvevan.engine.model.Team
import com.pelvevan.engine.serialization.AlmerexTeamFile
import com.pelvevan.ui.game.model.ModelRef

/**
 * A team that can be chosen for a game: its team file and the team the engine builds from it.
 */
data class TeamInfo(
    val name: String,
    val file: AlmerexTeamFile,
    val teamData: ModelRef<Team>?,
)
