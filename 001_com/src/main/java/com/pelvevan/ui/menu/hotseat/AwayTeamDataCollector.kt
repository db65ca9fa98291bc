/*
 * Adapts a TeamInfo collector into a ModelRef<Team> collector by sending each received value's
 * teamData downstream.
 */
package com.pelvevan.ui.menu.hotseat

import com.pelvevan.engine.model.Team
import com.pelvevan.ui.game.model.ModelRef
import com.pelvevan.ui.menu.components.TeamInfo
import kotlinx.coroutines.flow.FlowCollector

class AwayTeamDataCollector constructor(
    private val downstream: FlowCollector<ModelRef<Team>>,
) : FlowCollector<TeamInfo?> {
    override suspend fun emit(value: TeamInfo?) {
        // A null TeamInfo fails the non-null assertion and throws NullPointerException, which
        // aborts the collection running this collector.
        downstream.emit(value?.teamData!!)
    }
}
