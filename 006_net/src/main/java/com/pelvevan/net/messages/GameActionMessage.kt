package com.pelvevan.net.messages

import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.GameActionId
import kotlinx.serialization.Serializable

/**
 * A game action a coach takes. [clientIndex] is the number of actions the client has seen
 * synced so far; the server refuses the action if another came first.
 */
@Serializable
data class GameActionMessage(
    val clientIndex: GameActionId,
    val action: GameAction,
) : ClientMessage
