package com.pelvevan.engine.model

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Class wrapping different Ball Ids to avoid using regular strings
 * everywhere.
 */
@Serializable
@JvmInline
value class BallId(val value: String) {
    /**
     * Value class equality compares the wrapped string, so any BallId("ball") equals this.
     */
    companion object {
        val DEFAULT = BallId("ball")
    }
}
