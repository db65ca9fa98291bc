package com.pelvevan.engine.rules.builder

import kotlinx.serialization.Serializable

/**
 * Ball selection rule that selects a standard ball.
 */
@Serializable
data object StandardBall: BallSelectorRule
