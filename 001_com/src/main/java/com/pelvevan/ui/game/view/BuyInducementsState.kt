package com.pelvevan.ui.game.view

import androidx.compose.runtime.MutableState
import com.pelvevan.engine.model.PositionId
import com.pelvevan.engine.model.SkillId
import com.pelvevan.ui.game.dialogs.BuyInducementsViewModel

// The shop's selection state: the mercenary position and the extra skill chosen.

internal fun selectedPositionIdOf(state: MutableState<PositionId?>): PositionId? = state.value

internal fun setSelectedPositionId(state: MutableState<PositionId?>, id: PositionId?) {
    state.value = id
}

internal fun selectedSkillOf(state: MutableState<SkillId?>): SkillId? = state.value

internal fun removeCartEntryAction(vm: BuyInducementsViewModel, entry: Any): () -> Unit = { vm.removeCartEntry(entry) }
