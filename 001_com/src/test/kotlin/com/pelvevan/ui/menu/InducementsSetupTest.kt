/*
 * Checks that switching an inducement off in the hotseat set-up removes it from the shop. The
 * set-up's isEnabled is handed to BuyInducementsViewModel as its filter, so turning off star
 * players leaves none to buy.
 */
package com.pelvevan.ui.menu

import com.pelvevan.engine.bb2025.inducements.InducementType2025
import com.pelvevan.ui.game.dialogs.BuyInducementsViewModel
import com.pelvevan.ui.game.viewmodel.MenuViewModel
import com.pelvevan.ui.menu.components.setup.InducementsSetupComponentModel
import com.pelvevan.ui.menu.hotseat.HotseatScreenModel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class InducementsSetupTest {
    @Test
    fun `an inducement switched off in the hotseat set-up is not offered in the shop`() {
        val hotseat = HotseatScreenModel(MenuViewModel(""))
        val setup = hotseat.inducementsModel
        assertEquals(listOf(InducementsSetupComponentModel.HIRED_PLAYERS, "BB2025"), setup.inducementCategories)
        assertEquals(100_000, setup.inducements.getValue("BB2025").single { it.type == InducementType2025.BRIBES }.price)

        // Only the star-players entry under hired players is switched off; mercenaries in the same
        // category stay on, as the last assertion shows.
        setup.updateInducementEnabled(InducementsSetupComponentModel.HIRED_PLAYERS, BuyInducementsViewModel.STAR_PLAYERS, false)
        val team = hotseat.homeTeamModel.availableTeams.value.first().file.team
        // The bound reference reads the set-up's live state, so the shop sees the change just
        // made.
        val shop = BuyInducementsViewModel(team, 1_000_000, enabled = setup::isEnabled)
        assertTrue(shop.starPlayers.isEmpty())
        assertEquals(team.roster.positions, shop.mercenaryPositions)
    }
}
