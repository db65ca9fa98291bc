package com.pelvevan.engine.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Id identifying a setup.
 */
@Serializable
@JvmInline
value class SetupId(val value: String)
