/*
 * Turns a TeamInfo flow into a flow of team data references by passing every emission through
 * HomeTeamDataCollector.
 */
package com.pelvevan.ui.menu.hotseat

import com.pelvevan.engine.model.Team
import com.pelvevan.ui.game.model.ModelRef
import com.pelvevan.ui.menu.components.TeamInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each selected [TeamInfo] to its team data reference.
 */
class HomeTeamDataFlow constructor(
    private val source: Flow<TeamInfo?>,
) : Flow<ModelRef<Team>> {
    override suspend fun collect(collector: FlowCollector<ModelRef<Team>>) {
        // Each collect call starts its own collection of source, and a null selection ends it with
        // NullPointerException.
        source.collect(HomeTeamDataCollector(collector))
    }
}
