/*
 * Describes one team's Set Piece desperate-measures effect, which is triggered when a pass action
 * is performed and runs the SetPiece procedure.
 */
package com.pelvevan.engine.bb2025.inducements.effects

import com.pelvevan.engine.bb2025.procedures.inducements.desperatemeasures.SetPiece
import com.pelvevan.engine.fsm.Procedure
import com.pelvevan.engine.model.InducementEffectId
import com.pelvevan.engine.model.TeamId
import com.pelvevan.engine.model.inducements.Timing
import kotlinx.serialization.Serializable

@Serializable
class SetPieceCard(
    private val team: TeamId,
) : DesperateMeasures() {
    /**
     * The team's value plus a fixed suffix gives each team's copy its own id.
     */
    override val id: InducementEffectId = InducementEffectId("${team.value}-set-piece")
    override val name: String = "Set Piece"
    override val triggers: List<Timing> = listOf(Timing.PERFORM_PASS_ACTION)
    override val procedure: Procedure = SetPiece
}
