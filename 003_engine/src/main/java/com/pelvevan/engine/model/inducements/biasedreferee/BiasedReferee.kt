package com.pelvevan.engine.model.inducements.biasedreferee

import com.pelvevan.engine.model.inducements.InducementEffect

/**
 * A biased referee hired as an inducement.
 */
interface BiasedReferee {
    val type: BiasedRefereeType
    val name: String
    val specialAbilities: List<InducementEffect>
}

/**
 * A kind of biased referee.
 */
interface BiasedRefereeType {
    val label: String
}
