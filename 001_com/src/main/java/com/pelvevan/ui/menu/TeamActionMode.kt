package com.pelvevan.ui.menu

/**
 * Whose coach the game waits for: the home team's, the away team's, or nobody's once the game is over.
 */
enum class TeamActionMode {
    HOME_TEAM,
    AWAY_TEAM,
    NONE,
}
