/*
 * Maps the weather of each UiGameSnapshot to a PitchDetails value and forwards it to the wrapped
 * collector, one emission per snapshot.
 */
package com.pelvevan.ui.menu

import com.pelvevan.engine.rules.common.tables.Weather
import com.pelvevan.ui.game.UiGameSnapshot
import com.pelvevan.ui.game.viewmodel.PitchDetails
import kotlinx.coroutines.flow.FlowCollector

class PitchDetailsCollector(
    private val collector: FlowCollector<PitchDetails>
): FlowCollector<UiGameSnapshot> {
    override suspend fun emit(value: UiGameSnapshot) {
        // The when has no else branch, so it must cover every Weather value; a new Weather value
        // stops compilation until it gets a mapping here.
        collector.emit(
            when(value.weather) {
                Weather.SWELTERING_HEAT -> PitchDetails.HEAT
                Weather.VERY_SUNNY -> PitchDetails.SUNNY
                // PERFECT_CONDITIONS maps to NICE, whose name differs.
                Weather.PERFECT_CONDITIONS -> PitchDetails.NICE
                Weather.POURING_RAIN -> PitchDetails.RAIN
                Weather.BLIZZARD -> PitchDetails.BLIZZARD
            }
        )
    }
}
