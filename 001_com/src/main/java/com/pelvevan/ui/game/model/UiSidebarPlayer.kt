package com.pelvevan.ui.game.model

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerNo
import com.pelvevan.ui.game.view.SidebarEntryState

/**
 * A player as his team's sidebar lists him, with the [state] of his entry.
 */
data class UiSidebarPlayer(val player: ModelRef<Player>, val state: SidebarEntryState) {
    val model: Player get() = player.model
    val number: PlayerNo get() = model.number
}
