package com.pelvevan.engine.model.inducements.settings

import com.pelvevan.engine.model.Team

/**
 * A kind of inducement a team can buy before a game.
 */
interface InducementType {
    val label: String
}

/**
 * The settings of an inducement type in a rule set: price and how many a team may buy.
 */
data class Inducement<T : InducementType>(
    val type: T,
    val price: Int,
    val max: Int,
    val enabled: Boolean = true,
    val reducedPriceFor: (Team) -> Int? = { null },
) {
    fun getPrice(team: Team): Int = reducedPriceFor(team) ?: price
}
