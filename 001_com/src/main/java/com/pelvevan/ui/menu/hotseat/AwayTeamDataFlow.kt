/*
 * Wraps a TeamInfo flow so that collecting it collects source through AwayTeamDataCollector,
 * producing each item's teamData in source order.
 */
package com.pelvevan.ui.menu.hotseat

import com.pelvevan.engine.model.Team
import com.pelvevan.ui.game.model.ModelRef
import com.pelvevan.ui.menu.components.TeamInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AwayTeamDataFlow constructor(
    private val source: Flow<TeamInfo?>,
) : Flow<ModelRef<Team>> {
    override suspend fun collect(collector: FlowCollector<ModelRef<Team>>) {
        // Each collect call starts its own collection of source.
        source.collect(AwayTeamDataCollector(collector))
    }
}
