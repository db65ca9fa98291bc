/*
 * Holds what a sidebar entry for one challenge needs to draw itself and handle a click; state is
 * NOT_READY unless given.
 */
package com.pelvevan.ui.menu.challenges

import com.pelvevan.ui.game.view.SidebarEntryState
import com.pelvevan.ui.menu.challenges.data.ChallengeRow

data class ChallengeSidebarEntry(
    val name: String,
    val state: SidebarEntryState = SidebarEntryState.NOT_READY,
    val isSolved: Boolean,
    val alternativeBackground: Boolean,
    val challenge: ChallengeRow,
    val onClick: () -> Unit,
)
