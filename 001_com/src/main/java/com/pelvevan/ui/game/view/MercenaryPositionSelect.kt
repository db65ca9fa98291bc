/*
 * Click handler for a mercenary row: invoking it stores this position's id in the shared
 * selected-position state through setSelectedPositionId.
 */
package com.pelvevan.ui.game.view

import androidx.compose.runtime.MutableState

import com.pelvevan.engine.model.PositionId
import com.pelvevan.engine.rules.common.roster.Position

internal class MercenaryPositionSelect(
    private val position: Position,
    private val selectedPositionId: MutableState<PositionId?>,
) : () -> Unit {
    override fun invoke() {
        setSelectedPositionId(selectedPositionId, position.id)
    }
}
