package com.pelvevan.engine.model.inducements.card

import com.pelvevan.engine.model.inducements.InducementEffect

/**
 * A special play card drawn as an inducement.
 */
interface SpecialPlayCard : InducementEffect {
    val type: SpecialPlayCardCategory
}

/**
 * A deck that special play cards are drawn from.
 */
interface SpecialPlayCardCategory {
    val label: String
}
