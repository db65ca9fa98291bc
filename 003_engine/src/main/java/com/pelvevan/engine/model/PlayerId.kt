package com.pelvevan.engine.model

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Class encoding a player's id.
 */
@JvmInline
@Serializable
value class PlayerId(val value: String)
