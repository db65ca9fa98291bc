package com.pelvevan.engine.statistics.probability

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Identifier for an algorithm implementation.
 */
@Serializable
@JvmInline
value class AlgorithmId(val value: String)
