/*
 * Draws one inducement group entry in a lazy list: invoke reads the entry at the given index, asks
 * the view model whether it is already in the cart and whether the group still accepts it, and
 * passes these flags, the team styling and a click handler to GroupItemRow.
 */
package com.pelvevan.ui.game.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pelvevan.engine.model.inducements.settings.InducementGroup
import com.pelvevan.ui.game.dialogs.BuyInducementsViewModel
import com.pelvevan.ui.game.dialogs.GroupItemView

internal class InducementDrawerItem(
    private val items: List<Any>,
    private val vm: BuyInducementsViewModel,
    private val teamColor: Long,
    private val isHomeTeam: Boolean,
    private val group: InducementGroup,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a GroupItemView, or this cast throws.
        val item = items[index] as GroupItemView
        val selected = vm.isInCart(item.key)
        val canAddToGroup = vm.canAddToGroup(group, item)
        // The same toggle handler is kept across recompositions and is rebuilt only when vm or
        // item changes.
        val onItemClick = remember(vm, item) {
            StarPlayerToggleItem(vm, item)
        }
        GroupItemRow(
            rowIndex = index,
            item = item,
            teamColor = teamColor,
            isHomeTeam = isHomeTeam,
            selected = selected,
            canAddToGroup = canAddToGroup,
            onItemClick = onItemClick,
        )
    }
}
