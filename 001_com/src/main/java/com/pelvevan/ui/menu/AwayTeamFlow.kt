package com.pelvevan.ui.menu

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map a Flow<TeamActionMode> to a Flow<Boolean> that is true for the away team.
 */
class AwayTeamFlow(private val flow: Flow<TeamActionMode>): Flow<Boolean> {
    /**
     * Each collector re-collects the upstream flow, so no state is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AwayTeamCollector(collector))
    }
}
