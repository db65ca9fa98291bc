/*
 * Lists the 2025 wizard types, each with a display label, and builds the matching wizard for a
 * given team.
 */
package com.pelvevan.engine.bb2025.inducements.wizards

import com.pelvevan.engine.model.Team
import com.pelvevan.engine.model.inducements.wizard.Wizard
import com.pelvevan.engine.model.inducements.wizard.WizardType
import kotlinx.serialization.Serializable

@Serializable
enum class WizardType2025(val label: String): WizardType {
    SPORTS_WIZARD("Sports-Wizard") {
        override fun create(team: Team): Wizard {
            // The index is the team's current wizard count, so a home team already holding one
            // wizard gets id home-1-SportsWizard.
            return SportsWizard(team)
        }
    }
}
