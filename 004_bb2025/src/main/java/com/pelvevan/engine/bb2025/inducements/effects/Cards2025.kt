/*
 * Defines six Desperate Measures cards as inducement effects. Each card builds its id from its
 * team's value plus a fixed suffix, so the same card held by two teams gets two ids. Each card
 * names the game moment it triggers at: start of turn, start of drive or after a block. Every card
 * hands the same DummyProcedure as its procedure, so the cards differ only in id, name and
 * trigger.
 */
package com.pelvevan.engine.bb2025.inducements.effects

import com.pelvevan.engine.rules.common.procedures.DummyProcedure
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.InducementEffectId
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.model.inducements.Timing
import kotlinx.serialization.Serializable

@Serializable
class GrudgeMatchCard(private val team: TeamId) : DesperateMeasures() {
    /**
     * For a team whose value is home, the id is home-grudge-match. Ids stay distinct across teams
     * only if the team values differ.
     */
    override val id: InducementEffectId = InducementEffectId("${team.value}-grudge-match")
    override val name: String = "Grudge Match"
    override val triggers: List<Timing> = listOf(Timing.START_OF_TURN)
    override val procedure: Procedure = DummyProcedure
}

@Serializable
class HangoverCard(private val team: TeamId) : DesperateMeasures() {
    override val id: InducementEffectId = InducementEffectId("${team.value}-hangover")
    override val name: String = "Hangover"
    /**
     * Triggers at the start of a drive rather than a turn, as Sports Espionage does.
     */
    override val triggers: List<Timing> = listOf(Timing.START_OF_DRIVE)
    override val procedure: Procedure = DummyProcedure
}

@Serializable
class MagicScrollCard(private val team: TeamId) : DesperateMeasures() {
    override val id: InducementEffectId = InducementEffectId("${team.value}-magic-scroll")
    override val name: String = "Magic Scroll"
    override val triggers: List<Timing> = listOf(Timing.START_OF_TURN)
    override val procedure: Procedure = DummyProcedure
}

@Serializable
class RazzleDazzleCard(private val team: TeamId) : DesperateMeasures() {
    override val id: InducementEffectId = InducementEffectId("${team.value}-razzle-dazzle")
    override val name: String = "Razzle Dazzle"
    override val triggers: List<Timing> = listOf(Timing.START_OF_TURN)
    override val procedure: Procedure = DummyProcedure
}

@Serializable
class SportsEspionageCard(private val team: TeamId) : DesperateMeasures() {
    override val id: InducementEffectId = InducementEffectId("${team.value}-sports-espionage")
    override val name: String = "Sports Espionage"
    override val triggers: List<Timing> = listOf(Timing.START_OF_DRIVE)
    override val procedure: Procedure = DummyProcedure
}

@Serializable
class YouDopeCard(private val team: TeamId) : DesperateMeasures() {
    override val id: InducementEffectId = InducementEffectId("${team.value}-you-dope")
    override val name: String = "You Dope!"
    /**
     * The only card of the six that triggers after a block.
     */
    override val triggers: List<Timing> = listOf(Timing.AFTER_BLOCK)
    override val procedure: Procedure = DummyProcedure
}
