package com.pelvevan.ui.menu

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.Team

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wrapper that projects the value from a "double Player" to only a single player based on whether it is for the home
 * team or not.
 */
class PlayerStatCardPlayerFlow(private val flow: Flow<Pair<Player, Player>>, val team: Team): Flow<Player> {
    override suspend fun collect(collector: FlowCollector<Player>) {
        // Only one player of each pair is forwarded, and team.isHomeTeam is checked again on every
        // emission.
        flow.collect { ( homePlayer, awayPlayer) ->
            collector.emit(
                if (team.isHomeTeam) homePlayer
                else awayPlayer
            )
        }
    }
}
