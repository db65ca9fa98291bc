package com.pelvevan.engine.actions

import com.pelvevan.engine.model.Game
import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.PlayerId
import com.pelvevan.engine.model.SkillId
import kotlinx.serialization.Serializable

/**
 * Action that allows users to remove a skill from a player.
 *
 * @param playerId the id of the player to modify
 * @param skill the skill to remove.
 */
@Serializable
data class RemovePlayerSkill(val playerId: PlayerId, val skill: SkillId) : AdminGameAction {
    /**
     * The player is resolved from whichever game state is passed in; only the id is stored and
     * serialized.
     */
    fun getPlayer(state: Game): Player = state.getPlayerById(playerId)
}
