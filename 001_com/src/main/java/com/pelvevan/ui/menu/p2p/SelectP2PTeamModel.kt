package com.pelvevan.ui.menu.p2p

import com.pelvevan.engine.model.Team
import com.pelvevan.ui.menu.components.teamselector.SelectTeamComponentModel

/**
 * The team selection of a P2P game: the shipped, loaded and imported teams.
 */
class SelectP2PTeamModel {
    val componentModel = SelectTeamComponentModel()

    /** The chosen team as the engine builds it. */
    fun selectedTeam(): Team? = componentModel.selectedTeam.value?.teamData?.model
}
