package com.pelvevan.engine.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Identifies a log entry.
 */
@JvmInline
@Serializable
value class LogId(val value: String)
