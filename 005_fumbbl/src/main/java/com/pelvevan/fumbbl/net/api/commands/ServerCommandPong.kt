package com.pelvevan.fumbbl.net.api.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Pong command sent by the server, carrying the timestamp of the ping it answers.
 */
@Serializable
@SerialName("serverPong")
@JsonClassDiscriminator("netCommandId")
data class ServerCommandPong(
    override val netCommandId: String = "serverPong",
    override val commandNr: Int = 0,
    val timestamp: Long,
) : ServerCommand
