/*
 * Draws a minus-icon NumberChangeButton whose click runs removeCartEntryAction for one mercenary
 * cart entry, with the entry's display name in its content description.
 */
package com.pelvevan.ui.game.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelvevan.shared.generated.resources.Res
import com.pelvevan.shared.generated.resources.almerex_icon_menu_minus
import com.pelvevan.ui.game.dialogs.BuyInducementsViewModel
import com.pelvevan.ui.game.dialogs.MercenaryCartEntry
import com.pelvevan.ui.game.view.utils.NumberChangeButton

/**
 * Remove mercenary button as a remove icon.
 */
internal class RemoveMercenaryButton(
    private val entry: MercenaryCartEntry,
    private val vm: BuyInducementsViewModel,
    private val teamColor: Long,
    private val disabledAlpha: Float,
) {
    @Composable
    operator fun invoke() {
        // The click handler is remembered with vm and entry as keys, so recomposition keeps one
        // lambda until either object changes. teamColor and disabledAlpha are passed straight
        // through without rebuilding it.
        NumberChangeButton(
            imageRes = Res.drawable.almerex_icon_menu_minus,
            contentDescription = "Remove ${entry.displayName}",
            onClick = remember(vm, entry) { removeCartEntryAction(vm, entry) },
            teamColor = teamColor,
            disabledAlpha = disabledAlpha,
        )
    }
}
