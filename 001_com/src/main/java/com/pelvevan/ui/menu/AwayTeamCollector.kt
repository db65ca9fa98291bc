/*
 * Forwards each TeamActionMode to the wrapped Boolean collector as whether it equals AWAY_TEAM;
 * AwayTeamFlow uses it.
 */
package com.pelvevan.ui.menu

import kotlinx.coroutines.flow.FlowCollector

class AwayTeamCollector(
    private val collector: FlowCollector<Boolean>
): FlowCollector<TeamActionMode> {
    override suspend fun emit(value: TeamActionMode) {
        // Every other mode, including HOME_TEAM, becomes false.
        collector.emit(value == TeamActionMode.AWAY_TEAM)
    }
}
