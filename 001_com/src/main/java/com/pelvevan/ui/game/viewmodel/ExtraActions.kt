/*
 * Bundles a list of game actions under one GameActionId; NONE pairs GameActionId.NONE with an
 * empty list.
 */
package com.pelvevan.ui.game.viewmodel

import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.GameActionId

data class ExtraActions(
    val id: GameActionId,
    val actions: List<GameAction>,
) {
    companion object {
        val NONE = ExtraActions(GameActionId.NONE, emptyList())
    }

}
