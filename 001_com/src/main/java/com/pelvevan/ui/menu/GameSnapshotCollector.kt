/*
 * Copies each collected game snapshot's badge flag, badge text and status text into the model's
 * values.
 */
package com.pelvevan.ui.menu

import com.pelvevan.ui.game.UiGameSnapshot

import kotlinx.coroutines.flow.FlowCollector

class GameSnapshotCollector(
    private val model: GameScreenModel
) : FlowCollector<UiGameSnapshot> {

    override suspend fun emit(snapshot: UiGameSnapshot) {
        model.isGameStatusBoxEnabled.value = snapshot.status.centerBadgeEnabled
        model.gameStatusBoxTitle.value = snapshot.status.centerBadgeText
        model.gameStatusTitle.value = snapshot.gameStatusText
        // Each emitted snapshot also clears the model's selected players.
        model.selectedPlayersInUi.clear()
    }
}
