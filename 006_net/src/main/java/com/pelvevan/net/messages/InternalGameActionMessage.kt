package com.pelvevan.net.messages

import com.pelvevan.engine.actions.GameAction
import com.pelvevan.engine.actions.GameActionId

/**
 * Internal message carrying an optional game action together with its client index.
 */
data class InternalGameActionMessage(
    val clientIndex: GameActionId,
    val action: GameAction? = null,
) : InternalClientMessage
