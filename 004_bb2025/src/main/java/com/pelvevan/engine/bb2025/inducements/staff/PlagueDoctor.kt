package com.pelvevan.engine.bb2025.inducements.staff

import com.pelvevan.engine.bb2025.inducements.InducementType2025
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.InducementEffectId
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.model.inducements.InducementEffect
import com.pelvevan.engine.model.inducements.InfamousCoachingStaff
import com.pelvevan.engine.model.inducements.Timing
import com.pelvevan.engine.rules.common.procedures.DummyProcedure
import com.pelvevan.engine.rules.common.skills.Duration

/**
 * A Plague Doctor hired for a game: once in the game, after an injury, +1 to a failed
 * regeneration roll (asked in the RegenerationRoll, which applies it).
 */
class PlagueDoctor(team: TeamId) : InfamousCoachingStaff {
    override val name: String = InducementType2025.PLAGUE_DOCTOR.label
    override val specialAbilities: List<InducementEffect> = listOf(object : InducementEffect {
        override val id: InducementEffectId = InducementEffectId("${team.value}-plague-doctor")
        override val name: String = this@PlagueDoctor.name
        override val triggers: List<Timing> = listOf(Timing.AFTER_INJURY)
        override val procedure: Procedure = DummyProcedure
        override val duration: Duration = Duration.IMMEDIATE
        override var used: Boolean = false
        override var isActive: Boolean = false
    })
}
