package com.pelvevan.engine.rules.builder

import kotlinx.serialization.Serializable

/**
 * How the ball for a game is chosen.
 */
@Serializable
sealed interface BallSelectorRule
