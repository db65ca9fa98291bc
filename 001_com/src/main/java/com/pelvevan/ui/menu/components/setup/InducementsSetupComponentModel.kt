package com.pelvevan.ui.menu.components.setup

import androidx.compose.runtime.mutableStateMapOf
import com.pelvevan.engine.bb2025.StandardBB2025Rules
import com.pelvevan.engine.model.inducements.settings.InducementType
import com.pelvevan.ui.game.dialogs.BuyInducementsViewModel
import com.pelvevan.ui.menu.AlmerexScreenModel

/**
 * An inducement as the game set-up lists it: a null [price] varies with what is bought, a [max]
 * of Int.MAX_VALUE has no limit.
 */
data class InducementData(
    val type: InducementType,
    val price: Int?,
    val max: Int,
    val enabled: Boolean = true,
) {
    val name: String get() = type.label
}

/**
 * The inducements of a game, by category, each switched on or off for it: the players for hire
 * that the shop sells and the rule set's own inducements with their price.
 */
class InducementsSetupComponentModel(rules: StandardBB2025Rules) : AlmerexScreenModel {
    val inducements = mutableStateMapOf(
        HIRED_PLAYERS to listOf(
            InducementData(BuyInducementsViewModel.STAR_PLAYERS, null, BuyInducementsViewModel.STAR_PLAYERS.max),
            InducementData(BuyInducementsViewModel.MERCENARIES, null, BuyInducementsViewModel.MERCENARIES.max),
        ),
        rules.name to rules.inducements.map { InducementData(it.type, it.price, it.max, it.enabled) },
    )
    val inducementCategories: List<String> = listOf(HIRED_PLAYERS, rules.name)

    fun updateInducementEnabled(category: String, type: InducementType, enabled: Boolean) {
        inducements[category] = inducements[category]!!.map { if (it.type == type) it.copy(enabled = enabled) else it }
    }

    fun isEnabled(type: InducementType): Boolean = inducements.values.flatten().any { it.type == type && it.enabled }

    companion object {
        const val HIRED_PLAYERS = "Players for Hire"
    }
}
