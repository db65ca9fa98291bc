/*
 * Renders one lazy-list item by index as a SimpleInducementRow. It reads the inducement's count by
 * type and whether the team can afford it from BuyInducementsViewModel. Its decrement and
 * increment handlers are built with that view model, the inducement and the shared
 * lastTouchedGroup state.
 */
package com.pelvevan.ui.game.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelvevan.engine.common.inducements.SimpleInducement
import com.pelvevan.ui.game.dialogs.BuyInducementsViewModel

/**
 * Draws one inducement row per index; every element of items must be a SimpleInducement.
 */
class ItemContentFunction(
    val items: List<Any?>,
    val vm: BuyInducementsViewModel,
    val teamColor: Long,
    val disabledAlpha: Float,
    val lastTouchedGroup: MutableState<Any>,
    ) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // A different element type fails this cast with ClassCastException.
        val inducement = items[index] as SimpleInducement
        // Both handlers are remembered with vm and inducement as keys, so recomposition reuses the
        // same lambdas until either changes. lastTouchedGroup is not a key, so replacing that
        // state object alone keeps handlers bound to the old one.
        SimpleInducementRow(
            index = index,
            inducement = inducement,
            count = vm.simpleCount(inducement.type),
            canAfford = vm.canAfford(inducement),
            teamColor = teamColor,
            onDecrement = remember(vm, inducement) { decrementAction(vm, inducement, lastTouchedGroup) },
            onIncrement = remember(vm, inducement) { incrementAction(vm, inducement, lastTouchedGroup) },
            disabledAlpha = disabledAlpha,
        )
    }
}
