/*
 * Adapts a player flow: each emitted player becomes a card whose reference pairs the player's id
 * with the player.
 */
package com.pelvevan.ui.menu

import com.pelvevan.engine.model.Player
import com.pelvevan.ui.game.model.ModelRef
import com.pelvevan.ui.game.model.UiPlayerCard

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wrapper to automatically map Player models into UiPlayerCards.
 */
class UiPlayerCardFlow(val flow: Flow<Player?>): Flow<UiPlayerCard?> {
    override suspend fun collect(collector: FlowCollector<UiPlayerCard?>) {
        // A null player passes through as a null card.
        flow.collect { player ->
            collector.emit(player?.let { UiPlayerCard(ModelRef(it.id, it)) })
        }
    }
}
