package com.pelvevan.engine.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Contextual ID for identifying an inducement effect.
 */
@Serializable
@JvmInline
value class InducementEffectId(val value: String)
