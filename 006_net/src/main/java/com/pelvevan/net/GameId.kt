package com.pelvevan.net

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Identifies a game session on a server; joining clients name it.
 */
@Serializable
@JvmInline
value class GameId(val value: String)
