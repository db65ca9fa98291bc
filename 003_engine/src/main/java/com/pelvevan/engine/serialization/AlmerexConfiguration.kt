package com.pelvevan.engine.serialization

import com.pelvevan.engine.rules.Rules
import kotlinx.serialization.Serializable

/**
 * Wrapper for Almerex Rules configurations used in serialized formats.
 */
@Serializable
data class AlmerexConfiguration(
    val rules: Rules
)
