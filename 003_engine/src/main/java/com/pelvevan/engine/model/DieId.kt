/*
 * Wraps a String id in a serializable inline class, usually unboxed at runtime.
 */
package com.pelvevan.engine.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class DieId(val id: String)
