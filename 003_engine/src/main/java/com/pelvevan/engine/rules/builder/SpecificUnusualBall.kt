/*
 * Ball selection rule that names one specific BallType to use.
 */
package com.pelvevan.engine.rules.builder

import com.pelvevan.engine.model.BallType

import kotlinx.serialization.Serializable

/**
 * Serializable, so kotlinx.serialization can encode and decode it with its chosen type.
 */
@Serializable
data class SpecificUnusualBall(val type: BallType): BallSelectorRule
