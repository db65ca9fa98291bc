package com.pelvevan.engine.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Class representing the ID of a wizard.
 */
@Serializable
@JvmInline
value class WizardId(val value: String) {
}
