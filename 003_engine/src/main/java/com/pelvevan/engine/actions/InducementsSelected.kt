/*
 * Carries all of a team's inducement purchases as one action and prices them for that team.
 */
package com.pelvevan.engine.actions

import com.pelvevan.engine.model.Team

import kotlinx.serialization.Serializable

/**
 * Class representing what inducements a team will bring to a game.
 */
@Serializable
data class InducementsSelected(val inducements: List<InducementSelection<*>>): GameAction {

    /**
     * Rejects an empty selection, including one built through the vararg constructor with no
     * arguments.
     */
    init {
        if (inducements.isEmpty()) throw IllegalArgumentException("InducementsSelected must have at least one inducement")
    }

    constructor(vararg inducement: InducementSelection<*>): this(inducement.toList())

    fun totalPrice(team: Team): Int {
        // Adds each selection's team-dependent price, starting from zero.
        return inducements.fold(0) { acc, inducement -> acc + inducement.getPrice(team) }
    }
}
