package com.pelvevan.engine.common.context

import com.pelvevan.engine.model.Player
import com.pelvevan.engine.model.context.ProcedureContext
import com.pelvevan.engine.rules.common.actions.ActionType

/**
 * The player taking an action and the action taken.
 *
 * @property markedActionAsUsed `true` once the action counts as performed.
 */
data class ActivatePlayerContext(
    val player: Player,
    val actionType: ActionType? = null,
    val markedActionAsUsed: Boolean = false,
) : ProcedureContext {
    fun copyWithMarkedAction(markedActionAsUsed: Boolean): ActivatePlayerContext =
        copy(markedActionAsUsed = this.markedActionAsUsed || markedActionAsUsed)
}
