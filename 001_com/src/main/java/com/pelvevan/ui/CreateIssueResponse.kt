/*
 * Sealed response type whose concrete class is chosen by the JSON "type" field. Every variant must
 * supply a message.
 */
package com.pelvevan.ui

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("type")
sealed interface CreateIssueResponse {
    val message: String
}
