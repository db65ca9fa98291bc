package com.pelvevan.net

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Value class for passwords. Is a String at sleep, but can be strongly typed in code
 * to identify it as a password.
 */
@Serializable
@JvmInline
value class Password(val value: String)
