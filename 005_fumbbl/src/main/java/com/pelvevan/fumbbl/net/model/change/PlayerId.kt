/*
 * Gives a string id its own distinct type.
 */
package com.pelvevan.fumbbl.net.model.change

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * As a value class, it serializes as the bare string.
 */
@Serializable
@JvmInline
value class PlayerId(val id: String)
