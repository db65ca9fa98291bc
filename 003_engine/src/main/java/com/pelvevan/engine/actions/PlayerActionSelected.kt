package com.pelvevan.engine.actions

import com.pelvevan.engine.rules.common.actions.ActionType

import kotlinx.serialization.Serializable

/**
 * Action describing that a specific player action was selected.
 *
 * @param action the selected action.
 */
@Serializable
data class PlayerActionSelected(val action: ActionType) : GameAction
