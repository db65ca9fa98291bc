package com.pelvevan.ui.game.viewmodel

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.Team
import com.pelvevan.ui.game.model.UiSidebarPlayer
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

/**
 * Class responsible for holding the data necessary to render the players in the sidebar.
 *
 * Note. This class might reorder the players.
 */
@ConsistentCopyVisibility
data class UiSidebarData private constructor(
    val players: ImmutableList<UiSidebarPlayer?>,
) : ImmutableList<UiSidebarPlayer?> by players {

    /**
     * Copies into an immutable list, and copy() stays private.
     */
    constructor(players: List<UiSidebarPlayer?>) : this(players = players.toImmutableList())

    companion object {

        val DEFAULT: UiSidebarData = UiSidebarData(players = emptyList())

        /**
         * Create a `UiSidebarData` instance where the players are displayed sorted
         * by their player number. The current positions will not hold placeholders
         * for players that have not been fielded.
         */
        fun compact(players: List<UiSidebarPlayer?>): UiSidebarData {
            // Null entries have no number and sort before all players; equal numbers keep their
            // input order.
            return UiSidebarData(players = players.sortedBy { it?.number })
        }

        /**
         * Create a `UiSidebarData` instance with a set ring positions based on the
         * players jersey number. Not all players can be fielded. They will be excluded.
         * This might mean that the fixed positions in this list can be `null` if no
         * players exist with that number.
         *
         * @param team  The team all players must belong to.
         * @param players `UiSidebarPlayer`s used for extracting the current position
         * of all players.
         */
        fun fixed(team: Team, players: List<UiSidebarPlayer>): UiSidebarData {
            // TODO This doesn't handle players that can only be added to the game later
            //  (i.e., apothecary players), but this can be handled lator
            val sortedTeamPlayers: List<Player> = team.players.filter { !it.missNextGame }.sortedBy { it.number }
            // If two sidebar players share a number, the later one wins.
            val uiPlayers = players.associateBy { it.number }
            // One slot per player not missing the next game, so positions depend only on the
            // roster.
            val fixedListPlayers: Array<UiSidebarPlayer?> = Array(size = sortedTeamPlayers.size) {
                // Null when no sidebar player has this number; sidebar players whose number is not
                // on this roster are dropped.
                uiPlayers[sortedTeamPlayers[it].number]
            }
            return UiSidebarData(players = fixedListPlayers.toList())
        }
    }
}
