/*
 * Counts emitted game snapshots into an integer state, so each snapshot produces a new trigger
 * value.
 */
package com.pelvevan.ui.game.view

import androidx.compose.runtime.MutableState
import com.pelvevan.ui.game.UiGameSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class PlayerEditorCardUpdateCollector(
    private val updateTriggerDelegate: MutableState<Int>,
) : FlowCollector<UiGameSnapshot> {
    override suspend fun emit(value: UiGameSnapshot) {
        // The snapshot contents are ignored; for example, a trigger of 4 becomes 5.
        setPlayerEditorCardTrigger(updateTriggerDelegate, playerEditorCardTrigger(updateTriggerDelegate) + 1)
    }
}
