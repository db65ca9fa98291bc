/*
 * Desperate-measures card for one team that runs the DiscardedBananaSkin procedure when the
 * ENTER_TACKLEZONE timing is reached.
 */
package com.pelvevan.engine.bb2025.inducements.effects

import com.pelvevan.engine.bb2025.procedures.inducements.desperatemeasures.DiscardedBananaSkin
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.InducementEffectId
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.model.inducements.Timing
import kotlinx.serialization.Serializable

@Serializable
class DiscardedBananaSkinCard(private val team: TeamId) : DesperateMeasures() {
    /**
     * The id embeds the team value, so each team's card is distinct: team value home gives
     * home-discarded-banana-skin.
     */
    override val id: InducementEffectId = InducementEffectId("${team.value}-discarded-banana-skin")
    override val name: String = "Discarded Banana Skin"
    override val triggers: List<Timing> = listOf(Timing.ENTER_TACKLEZONE)
    override val procedure: Procedure = DiscardedBananaSkin
}
