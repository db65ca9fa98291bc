package com.pelvevan.engine.actions

import kotlinx.serialization.Serializable

/**
 * A decision taken by a coach (or a die result given to the engine). The engine consumes one
 * action at a time; a saved game is its teams plus the list of its actions.
 */
@Serializable
sealed interface GameAction

/**
 * An action that changes the game directly, outside the rules (corrections by a referee or host).
 */
@Serializable
sealed interface AdminGameAction : GameAction
