package com.pelvevan.engine.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Id for distinguishing [Position]s from each other.
 */
@Serializable
@JvmInline
value class PositionId(val value: String)
