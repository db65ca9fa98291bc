package com.pelvevan.net.messages

import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.GameActionId
import com.pelvevan.engine.model.CoachId

import kotlinx.serialization.Serializable

/**
 * Message sent from the server to sync a game action.
 *
 * @param producer Coach that sent the game action.
 * @param serverIndex The index of the game action as ordered by the server.
 * @param action The game action itself.
 */
@Serializable
data class SyncGameActionMessage(
    val producer: CoachId,
    val serverIndex: GameActionId,
    val action: GameAction,
) : ServerMessage
