package com.pelvevan.engine.model.inducements.wizard

import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.WizardId
import com.pelvevan.engine.model.inducements.InducementEffect

/**
 * A wizard hired as an inducement, with the spells it can cast.
 */
interface Wizard {
    val id: WizardId
    val type: WizardType
    val name: String
    val spells: List<Spell>
}

/**
 * A kind of wizard; creates the wizard for a team.
 */
interface WizardType {
    fun create(team: Team): Wizard
}

/**
 * A spell cast by a wizard.
 */
interface Spell : InducementEffect {
    val wizard: WizardId
}
