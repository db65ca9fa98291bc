package com.pelvevan.engine.model

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

// Wrapper class for Challenge IDs.
@Serializable
@JvmInline
value class ChallengeId(val value: String)
