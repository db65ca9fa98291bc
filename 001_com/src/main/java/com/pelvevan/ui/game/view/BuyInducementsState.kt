/*
 * Thin helpers over Compose state holders for the inducement shop: they read or set the chosen
 * position, read the chosen skill, and build click lambdas that forward a cart removal or a
 * one-step count change to BuyInducementsViewModel.
 */
package com.pelvevan.ui.game.view

import androidx.compose.runtime.MutableState
import com.pelvevan.engine.model.PositionId
import com.pelvevan.engine.model.SkillId
import com.pelvevan.engine.model.inducements.settings.SingleInducement
import com.pelvevan.ui.game.dialogs.BuyInducementsViewModel

// The shop's selection state: the mercenary position and the extra skill chosen, and the rule-set
// inducement last counted up or down.

internal fun selectedPositionIdOf(state: MutableState<PositionId?>): PositionId? = state.value

internal fun setSelectedPositionId(state: MutableState<PositionId?>, id: PositionId?) {
    state.value = id
}

internal fun selectedSkillOf(state: MutableState<SkillId?>): SkillId? = state.value

internal fun removeCartEntryAction(vm: BuyInducementsViewModel, entry: Any): () -> Unit = { vm.removeCartEntry(entry) }

/**
 * Each click first stores the inducement in lastTouchedGroup and only then asks the view model to
 * add one; decrementAction below does the same before removing one.
 */
internal fun incrementAction(vm: BuyInducementsViewModel, inducement: SingleInducement, lastTouchedGroup: MutableState<Any>): () -> Unit = {
    lastTouchedGroup.value = inducement
    vm.addSimple(inducement)
}

internal fun decrementAction(vm: BuyInducementsViewModel, inducement: SingleInducement, lastTouchedGroup: MutableState<Any>): () -> Unit = {
    lastTouchedGroup.value = inducement
    vm.removeSimple(inducement)
}
