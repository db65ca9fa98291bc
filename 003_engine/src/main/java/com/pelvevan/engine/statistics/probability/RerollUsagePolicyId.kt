package com.pelvevan.engine.statistics.probability

import kotlinx.serialization.Serializable

/** Identity of a reroll usage policy. */
@Serializable
@JvmInline
public value class RerollUsagePolicyId(public val value: String)
