/*
 * Turns a flow of nullable PlayerId into a flow of nullable Player references by handing the
 * downstream collector and the screen model to a PlayerRefCollector.
 */
package com.pelvevan.ui.menu

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerId
import com.pelvevan.ui.game.model.ModelRef
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map a flow to a Flow<ModelRef<Player>> using [model].
 */
class PlayerRefFlow(
    private val flow: Flow<PlayerId?>,
    private val model: GameScreenModel
): Flow<ModelRef<Player>?> {
    override suspend fun collect(collector: FlowCollector<ModelRef<Player>?>) {
        // Each collect call builds its own PlayerRefCollector and collects the source flow again.
        flow.collect(PlayerRefCollector(collector, model))
    }
}
