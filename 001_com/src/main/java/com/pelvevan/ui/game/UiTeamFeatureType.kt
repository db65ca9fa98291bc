/*
 * Lists the team feature kinds, ending with a separate UNKNOWN entry.
 */
package com.pelvevan.ui.game

enum class UiTeamFeatureType {

    APOTHECARY,
    BLOODWEISER_KEG,
    BRIBE,

    CHEERING_FANS_OFFENSIVE_ASSIST,

    TEAM_CAPTAIN,
    WIZARD,

    UNKNOWN,
}
