/*
 * Private click handler with the same effect as StarPlayerToggleItem: it toggles the given item in
 * the view model.
 */
package com.pelvevan.ui.game.view

import com.pelvevan.ui.game.dialogs.BuyInducementsViewModel
import com.pelvevan.ui.game.dialogs.GroupItemView

private class StarPlayerToggleItemSecond(
    private val vm: BuyInducementsViewModel,
    private val item: GroupItemView
) : () -> Unit {
    override fun invoke() {
        vm.toggleGroupItem(item)
    }
}
