/*
 * Defines the BB2025 wizard interface and its two spells, as inducement effects tied to a wizard
 * id. Fireball implements Spell directly and runs the FireballSpell procedure. Zap extends the
 * shared ZapSpell and runs CastZap. Both trigger at the start of a turn, resolve immediately, and
 * start unused and inactive. Their used and isActive flags are mutable, so the state of a cast is
 * kept on the spell object itself.
 */
package com.pelvevan.engine.bb2025.inducements.wizards

import com.pelvevan.engine.bb2025.procedures.inducements.spells.FireballSpell
import com.pelvevan.engine.common.procedures.inducements.spells.CastZap
import com.pelvevan.engine.common.procedures.inducements.spells.ZapSpell
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.InducementEffectId
import com.pelvevan.engine.model.WizardId
import com.pelvevan.engine.model.inducements.Timing
import com.pelvevan.engine.model.inducements.wizard.Spell
import com.pelvevan.engine.model.inducements.wizard.Wizard
import com.pelvevan.engine.rules.common.skills.Duration
import kotlinx.serialization.Serializable

/**
 * A BB2025 wizard.
 */
interface Wizard2025 : Wizard

/**
 * Fireball: a square is targeted and every standing player in it and around it is knocked down
 * on a 4+.
 */
@Serializable
class Fireball(override val wizard: WizardId) : Spell {
    /**
     * The id is the wizard's value plus a suffix, so one wizard's Fireball and Zap never share an
     * id.
     */
    override val id: InducementEffectId = InducementEffectId("${wizard.value}-fireball")
    override val name: String = "Fireball"
    override val triggers: List<Timing> = listOf(Timing.START_OF_TURN)
    override val procedure: Procedure = FireballSpell
    override val duration: Duration = Duration.IMMEDIATE
    override var used: Boolean = false
    override var isActive: Boolean = false
}

/**
 * Zap: one player is targeted and knocked down unless it resists.
 */
@Serializable
class Zap(override val wizard: WizardId) : ZapSpell() {
    override val id: InducementEffectId = InducementEffectId("${wizard.value}-zap")
    override val name: String = "Zap!"
    override val triggers: List<Timing> = listOf(Timing.START_OF_TURN)
    override val procedure: Procedure = CastZap
    override val duration: Duration = Duration.IMMEDIATE
    override var used: Boolean = false
    override var isActive: Boolean = false
}
