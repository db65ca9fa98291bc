package com.pelvevan.engine.model

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

// Wrapper class for Challenge scoring Ids.
@Serializable
@JvmInline
value class ChallengeScoringId(val value: String)
