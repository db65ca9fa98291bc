/*
 * Click handler that asks the view model to toggle the given group item, as InducementDrawerItem
 * uses it.
 */
package com.pelvevan.ui.game.view

import com.pelvevan.ui.game.dialogs.BuyInducementsViewModel
import com.pelvevan.ui.game.dialogs.GroupItemView

internal class StarPlayerToggleItem(
    private val vm: BuyInducementsViewModel,
    private val item: GroupItemView
) : () -> Unit {
    override fun invoke() {
        vm.toggleGroupItem(item)
    }
}
