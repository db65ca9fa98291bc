/*
 * Serializable ClientCommand that carries only a Long timestamp besides its command id.
 */
package com.pelvevan.fumbbl.net.api.commands

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The serial name "clientPing" matches the default netCommandId, and netCommandId is set as the
 * JSON class discriminator key.
 */
@Serializable
@SerialName("clientPing")
@OptIn(ExperimentalSerializationApi::class)
@JsonClassDiscriminator("netCommandId")
data class ClientCommandPing(
    override val netCommandId: String = "clientPing",
    val timestamp: Long
) : ClientCommand
