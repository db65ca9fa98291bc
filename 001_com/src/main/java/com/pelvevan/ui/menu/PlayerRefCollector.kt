package com.pelvevan.ui.menu

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerId
import com.pelvevan.ui.game.model.ModelRef

import kotlinx.coroutines.flow.FlowCollector

/**
 * Wrapper used when forwarding Player states. When a new player enters the
 * Flow, create a ModelRef for it.
 */
class PlayerRefCollector(private val collector: FlowCollector<ModelRef<Player>?>, val model: GameScreenModel): FlowCollector<PlayerId?> {
    override suspend fun emit(value: PlayerId?) {
        // The player is looked up in the current UI state at emit time; a null id yields a null
        // ref.
        val ref = value?.let {
            ModelRef(
                id = it,
                model = model.game.getPlayerById(it)
            )
        }
        collector.emit(ref)
    }
}
