package com.pelvevan.ui.game.model

import com.pelvevan.engine.actions.GameAction

/**
 * An action as the game screen offers it to the coach: its [title] and the engine's [action].
 */
data class UiAction(val title: String, val action: GameAction)
