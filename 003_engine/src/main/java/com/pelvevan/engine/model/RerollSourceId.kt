package com.pelvevan.engine.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Id uniquely identifying a reroll source.
 */
@Serializable
@JvmInline
value class RerollSourceId(val id: String)
