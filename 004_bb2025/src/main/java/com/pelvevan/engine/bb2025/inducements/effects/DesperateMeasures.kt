/*
 * Base for desperate-measures special play cards, fixing their category and immediate duration;
 * subclasses supply identity, triggers and procedure.
 */
package com.pelvevan.engine.bb2025.inducements.effects

import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.inducements.card.SpecialPlayCard
import com.pelvevan.engine.model.inducements.card.SpecialPlayCardCategory
import com.pelvevan.engine.rules.Rules
import com.pelvevan.engine.rules.common.skills.Duration
import kotlinx.serialization.Serializable

@Serializable
abstract class DesperateMeasures : SpecialPlayCard {
    override val type: SpecialPlayCardCategory = SpecialPlayCardCategory2025.DESPERATE_MEASURES
    override val duration: Duration = Duration.IMMEDIATE
    /**
     * Each card starts unused and inactive; these flags are mutable so play can change them.
     */
    override var used: Boolean = false
    override var isActive: Boolean = false

    override fun isApplicable(state: Game, rules: Rules): Boolean {
        return super.isApplicable(state, rules)
    }
}
