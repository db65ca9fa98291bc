package com.pelvevan.engine.actions

import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.inducements.settings.InducementType

/**
 * An inducement and how many of it a team buys.
 */
interface InducementSelection<T : InducementType> {
    val type: T
    val count: Int

    /**
     * Gold the given team pays for this selection.
     */
    fun getPrice(team: Team): Int
}
