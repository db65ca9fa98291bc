/*
 * Inducement rule result pairing an inducement type with its Inducement settings entry, whose type
 * argument is left open, and the team concerned.
 */
package com.pelvevan.engine.rules.common

import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.inducements.settings.Inducement
import com.pelvevan.engine.model.inducements.settings.InducementType

data class InducementNotAvailableToTeam(
    val inducement: InducementType,
    val inducementSettings: Inducement<*>,
    val team: Team,
) : InducementRule
