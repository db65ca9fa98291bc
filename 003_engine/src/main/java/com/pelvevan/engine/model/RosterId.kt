/*
 * Wraps a roster id string in a distinct, serializable inline type.
 */
package com.pelvevan.engine.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Serializes as the bare string, not as a wrapping object.
 */
@Serializable
@JvmInline
value class RosterId(val id: String)
