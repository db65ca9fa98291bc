package com.pelvevan.ui.game.model

import com.pelvevan.engine.model.Player

/**
 * The player whose card is shown.
 */
data class UiPlayerCard(val player: ModelRef<Player>) {
    val model: Player get() = player.model
}
