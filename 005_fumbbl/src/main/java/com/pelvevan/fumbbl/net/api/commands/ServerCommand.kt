/*
 * Sealed serializable command type whose concrete subtype is chosen from the JSON netCommandId
 * field.
 */
package com.pelvevan.fumbbl.net.api.commands

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@JsonClassDiscriminator("netCommandId")
sealed interface ServerCommand: NetCommand {
    override val netCommandId: String
    val commandNr: Int
}
