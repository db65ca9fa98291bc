package com.pelvevan.ui.game.view

import androidx.compose.foundation.lazy.LazyListState
import com.pelvevan.ui.game.dialogs.BuyInducementsViewModel

/**
 * Scrolls the cart row to the last entry, if any.
 */
internal suspend fun scrollBadgesToLastEntry(vm: BuyInducementsViewModel, badgesState: LazyListState) {
    // An empty cart has lastIndex -1, which is no valid item index, so no scroll is made.
    if (vm.cartEntries.isNotEmpty()) {
        badgesState.scrollToItem(vm.cartEntries.lastIndex)
    }
}
