package com.pelvevan.engine.bb2025.inducements.wizards

import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.WizardId
import com.pelvevan.engine.model.inducements.wizard.Spell
import kotlinx.serialization.Serializable

/**
 * Sports Wizard inducement. It can cast the spells Fireball and Zap.
 *
 * Its id is derived from the owning team's side and the wizard's index in that team.
 */
@Serializable
class SportsWizard(val isHomeTeam: Boolean, val index: Int): Wizard2025 {
    /**
     * Example: the first home-team wizard gets "home-0-SportsWizard".
     */
    override val id: WizardId = WizardId("${if (isHomeTeam) "home" else "away"}-$index-SportsWizard")
    override val type = WizardType2025.SPORTS_WIZARD
    override val name: String = type.label
    /**
     * Declared after id because each spell is built with it.
     */
    override val spells: List<Spell> = listOf(Fireball(id), Zap(id))

    /**
     * The index is the team's current wizard count.
     */
    constructor(team: Team) : this(team.isHomeTeam, team.wizards.size)
}
