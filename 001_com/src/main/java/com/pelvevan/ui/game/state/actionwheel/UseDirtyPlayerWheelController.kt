/*
 * Centres the Dirty Player decision wheel on the fouling player. One controller covers both the
 * armour-roll prompt and the injury-roll prompt, because each of them reads the same FoulContext.
 */
package com.pelvevan.ui.game.state.actionwheel

import androidx.compose.runtime.internal.StabilityInferred
import com.pelvevan.engine.common.context.FoulContext
import com.pelvevan.engine.common.procedures.tables.injury.ArmourRoll
import com.pelvevan.engine.common.procedures.tables.injury.InjuryRoll
import com.pelvevan.engine.fsm.Node
import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.locations.PitchCoordinate
import com.pelvevan.engine.rules.common.skills.SkillType

/**
 * Handler class for choosing whether to use the skill in [ArmourRoll.ChooseToUseDirtyPlayer]
 */
@StabilityInferred(parameters = 1)
object UseDirtyPlayerWheelController: UseSkillWheelController(SkillType.DIRTY_PLAYER) {

    /**
     * Both nodes share this wheel, and the centre does not depend on which of the two rolls is
     * pending.
     */
    override val nodes: Set<Node> = setOf(ArmourRoll.ChooseToUseDirtyPlayer, InjuryRoll.ChooseToUseDirtyPlayer)

    override fun getActionWheelCenter(state: Game): PitchCoordinate {
        // Throws IllegalStateException when no FoulContext is stored.
        val context = state.contexts.getContext(FoulContext::class, 0)
            ?: error("Missing context ${FoulContext::class.simpleName}")
        val player =  context.fouler
        return player.coordinates
    }
}
